// Stand-in for Google Sign-In's GoogleSignInAccount: the account named by the sign-in result.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String email, String displayName, String photoUrl) {
        // The stand-in id token carries the account itself, for GoogleAuthProvider.getCredential.
        Uri.Builder token = new Uri.Builder().scheme("signin").authority("google")
                .appendQueryParameter("email", email);
        if (displayName != null)
            token.appendQueryParameter("displayName", displayName);
        if (photoUrl != null)
            token.appendQueryParameter("photoUrl", photoUrl);
        idToken = token.build().toString();
    }

    public String getIdToken() {
        return idToken;
    }
}
