// Stand-in for Google Sign-In's GoogleSignInClient: its sign-in intent opens nothing here; the
// result intent is built as GoogleSignIn describes.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
