// Stand-in for Cloud Firestore's WriteBatch: the writes are recorded (their values copied at
// once) and commit() applies them all, or none when one fails (an update of a missing document).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    // each write: path, then the new fields (set), a field and value (update) or nothing (delete)
    private final List<Object[]> writes = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new Object[]{documentRef.path, FirebaseFirestore.copyFields(data)});
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value) {
        writes.add(new Object[]{documentRef.path, field, FirebaseFirestore.copy(value)});
        return this;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        writes.add(new Object[]{documentRef.path});
        return this;
    }

    public Task<Void> commit() {
        FirebaseFirestoreException failure = apply();
        return failure != null ? FirebaseFirestore.<Void>fail(failure) : FirebaseFirestore.<Void>succeed(null);
    }

    /** Applies every write, or none; returns the failure, or null. */
    @SuppressWarnings("unchecked")
    FirebaseFirestoreException apply() {
        synchronized (FirebaseFirestore.DOCS) {
            // path -> the document after the writes so far (null: deleted)
            Map<String, HashMap<String, Object>> after = new HashMap<>();
            for (Object[] write : writes) {
                String path = (String) write[0];
                if (write.length == 1) {
                    after.put(path, null);
                } else if (write.length == 2) {
                    after.put(path, (HashMap<String, Object>) FirebaseFirestore.copy(write[1]));
                } else {
                    HashMap<String, Object> current = after.containsKey(path) ? after.get(path) : FirebaseFirestore.DOCS.get(path);
                    if (current == null)
                        return new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
                    HashMap<String, Object> updated = new HashMap<>(current);
                    updated.put((String) write[1], FirebaseFirestore.copy(write[2]));
                    after.put(path, updated);
                }
            }
            for (Map.Entry<String, HashMap<String, Object>> entry : after.entrySet()) {
                if (entry.getValue() == null)
                    FirebaseFirestore.DOCS.remove(entry.getKey());
                else
                    FirebaseFirestore.DOCS.put(entry.getKey(), entry.getValue());
            }
            return null;
        }
    }
}
