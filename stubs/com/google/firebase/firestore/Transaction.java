// Stand-in for Cloud Firestore's Transaction: reads come straight from the in-memory store, writes
// are gathered and applied together when the function returns (see FirebaseFirestore.runTransaction).
package com.google.firebase.firestore;

public class Transaction {

    final WriteBatch batch = new WriteBatch();

    Transaction() {
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.snapshot();
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        batch.set(documentRef, data);
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value) {
        batch.update(documentRef, field, value);
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        batch.delete(documentRef);
        return this;
    }
}
