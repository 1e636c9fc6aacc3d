// Stand-in for Firebase Authentication's FirebaseAuth (a sign-in service, not rebuilt here): one
// local user is always signed in.
package com.google.firebase.auth;

public class FirebaseAuth {
    static FirebaseAuth instance;

    private final FirebaseUser currentUser = new FirebaseUser("local-user", "user@localhost");

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
