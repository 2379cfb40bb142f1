// Stand-in for Cloud Firestore's CollectionReference: a collection path in the in-memory store of
// FirebaseFirestore; its documents by id or with a new automatic id, and the Query of them all.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document() {
        return document(FirebaseFirestore.autoId());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }
}
