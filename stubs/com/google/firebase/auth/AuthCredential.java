// Stand-in for Firebase Authentication's AuthCredential: the Google account a sign-in is for.
package com.google.firebase.auth;

import android.net.Uri;

public class AuthCredential {
    final String email;
    final String displayName;
    final Uri photoUrl;

    AuthCredential(String email, String displayName, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }
}
