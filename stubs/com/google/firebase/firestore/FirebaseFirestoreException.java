// Stand-in for Cloud Firestore's FirebaseFirestoreException: the failure the in-memory store
// (see FirebaseFirestore) completes its Tasks with, and what a Transaction.Function may throw.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public FirebaseFirestoreException(String message) {
        super(message);
    }

    public FirebaseFirestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
