// Stand-in for Firebase Authentication's UserInfo: a provider's profile of the user.
package com.google.firebase.auth;

public interface UserInfo {
    String getDisplayName();
}
