// Stand-in for Firebase Authentication's FirebaseAuth: signs in, offline, the Google account named
// by the credential (see GoogleSignIn), with a uid derived from its email, so the same email always
// gets the same uid. signOut() clears it (tests call it to start signed out).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Completes later on the main thread, as the real sign-in does, with the account signed in. */
    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (credential == null || credential.email == null) {
                    source.setException(new IllegalArgumentException("The credential names no account"));
                    return;
                }
                String uid = UUID.nameUUIDFromBytes(credential.email.getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "");
                currentUser = new FirebaseUser(uid, credential.email, credential.displayName, credential.photoUrl);
                source.setResult(new AuthResult() {});
            }
        });
        return source.getTask();
    }
}
