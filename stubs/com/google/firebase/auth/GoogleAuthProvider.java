// Stand-in for Firebase Authentication's GoogleAuthProvider: turns the stand-in Google id token
// (see GoogleSignInAccount.getIdToken) back into the account it names.
package com.google.firebase.auth;

import android.net.Uri;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null)
            return new AuthCredential(null, null, null);
        Uri token = Uri.parse(idToken);
        String photoUrl = token.getQueryParameter("photoUrl");
        return new AuthCredential(token.getQueryParameter("email"), token.getQueryParameter("displayName"),
                photoUrl == null ? null : Uri.parse(photoUrl));
    }
}
