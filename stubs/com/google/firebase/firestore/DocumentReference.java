// Stand-in for Cloud Firestore's DocumentReference: a path into the in-memory store of
// FirebaseFirestore; get (fails while the network is disabled), set, update (fails when the
// document is missing) and delete.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public class DocumentReference {

    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        if (FirebaseFirestore.offline)
            return FirebaseFirestore.fail(new FirebaseFirestoreException("Failed to get document because the client is offline."));
        return FirebaseFirestore.succeed(snapshot());
    }

    public Task<Void> set(Object data) {
        return new WriteBatch().set(this, data).commit();
    }

    public Task<Void> update(String field, Object value) {
        return new WriteBatch().update(this, field, value).commit();
    }

    public Task<Void> delete() {
        return new WriteBatch().delete(this).commit();
    }

    @SuppressWarnings("unchecked")
    DocumentSnapshot snapshot() {
        synchronized (FirebaseFirestore.DOCS) {
            HashMap<String, Object> data = FirebaseFirestore.DOCS.get(path);
            return new DocumentSnapshot(this, data == null ? null : (HashMap<String, Object>) FirebaseFirestore.copy(data));
        }
    }
}
