// Stand-in for Google Sign-In's GoogleSignIn, with no Play services: the sign-in intent opens
// nothing, and the result intent handed to onActivityResult names the account in its extras:
//   "email"        the account's email (required; a result without it fails with ApiException)
//   "displayName"  the account's name (optional)
//   "photoUrl"     the profile picture's url (optional)
// e.g. new Intent().putExtra("email", "reader@example.com").putExtra("displayName", "Reader").
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The task is complete on return, as the real one is: the caller reads getResult() at once
     * (its listeners are still called later, on the main thread).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) {
            source.setException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR,
                    "The sign-in result names no account")));
        } else {
            source.setResult(new GoogleSignInAccount(email, data.getStringExtra("displayName"),
                    data.getStringExtra("photoUrl")));
        }
        return source.getTask();
    }
}
