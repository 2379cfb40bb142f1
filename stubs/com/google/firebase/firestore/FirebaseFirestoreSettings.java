// Stand-in for Cloud Firestore's FirebaseFirestoreSettings: accepted, the in-memory store has
// nothing to configure.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    public static class Builder {

        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
