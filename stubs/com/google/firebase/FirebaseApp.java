// Stand-in for Firebase's FirebaseApp (a Google service, not rebuilt here): initialising gives the
// one app object.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
