// Stand-in for Firebase Authentication's AuthResult: the result of a sign-in (nothing of it is read).
package com.google.firebase.auth;

public interface AuthResult {
}
