// Stand-in for Google Play services' GoogleAuthUtil (a sign-in service, not rebuilt here): there
// is one local user, and the token asked for is that user's.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException {
        return "local-token-" + accountName;
    }
}
