// Stand-in for Cloud Firestore's Query: filters (whereEqualTo, whereArrayContains,
// whereGreaterThan), orderBy in either direction and limit over one collection of the in-memory
// store of FirebaseFirestore; documents come ordered by id unless ordered otherwise.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final String path;
    // each filter: field, operator ("==", "array-contains", ">"), value
    private final List<Object[]> filters = new ArrayList<>();
    // each order: field, Direction
    private final List<Object[]> orders = new ArrayList<>();
    private int limit = -1;

    Query(String path) {
        this.path = path;
    }

    private Query copyWith(Object[] filter, Object[] order, int newLimit) {
        Query query = new Query(path);
        query.filters.addAll(filters);
        query.orders.addAll(orders);
        if (filter != null)
            query.filters.add(filter);
        if (order != null)
            query.orders.add(order);
        query.limit = newLimit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        return copyWith(new Object[]{field, "==", FirebaseFirestore.copy(value)}, null, limit);
    }

    /**
     * Any number of array-contains filters can be stacked in this stub, while Cloud Firestore
     * rejects a query with more than one.
     */
    public Query whereArrayContains(String field, Object value) {
        return copyWith(new Object[]{field, "array-contains", FirebaseFirestore.copy(value)}, null, limit);
    }

    public Query whereGreaterThan(String field, Object value) {
        return copyWith(new Object[]{field, ">", FirebaseFirestore.copy(value)}, null, limit);
    }

    public Query orderBy(String field, Direction direction) {
        return copyWith(null, new Object[]{field, direction}, limit);
    }

    /**
     * Any limit is accepted here: a negative one means no limit and zero gives no documents. Cloud
     * Firestore throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        return copyWith(null, null, (int) limit);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (FirebaseFirestore.DOCS) {
            String prefix = path + "/";
            for (Map.Entry<String, HashMap<String, Object>> entry
                    : FirebaseFirestore.DOCS.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
                // only this collection's own documents, not those of its subcollections
                if (entry.getKey().indexOf('/', prefix.length()) < 0 && matches(entry.getValue()))
                    documents.add(new DocumentReference(entry.getKey()).snapshot());
            }
        }
        Collections.sort(documents, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                Direction last = Direction.ASCENDING;
                for (Object[] order : orders) {
                    last = (Direction) order[1];
                    int c = FirebaseFirestore.compare(a.get((String) order[0]), b.get((String) order[0]));
                    if (c != 0)
                        return last == Direction.ASCENDING ? c : -c;
                }
                int c = a.getId().compareTo(b.getId());
                return last == Direction.ASCENDING ? c : -c;
            }
        });
        if (limit >= 0 && documents.size() > limit)
            documents = new ArrayList<>(documents.subList(0, limit));
        return FirebaseFirestore.succeed(new QuerySnapshot(documents));
    }

    private boolean matches(Map<String, Object> fields) {
        // a document without an ordered-by field is left out, as Firestore does
        for (Object[] order : orders) {
            if (!fields.containsKey(order[0]))
                return false;
        }
        for (Object[] filter : filters) {
            if (!fields.containsKey(filter[0]))
                return false;
            Object field = fields.get(filter[0]);
            Object value = filter[2];
            if (filter[1].equals("==")) {
                if (!FirebaseFirestore.valueEquals(field, value))
                    return false;
            } else if (filter[1].equals(">")) {
                if (!FirebaseFirestore.sameType(field, value) || FirebaseFirestore.compare(field, value) <= 0)
                    return false;
            } else {
                if (!(field instanceof List))
                    return false;
                boolean found = false;
                for (Object element : (List<?>) field)
                    found |= FirebaseFirestore.valueEquals(element, value);
                if (!found)
                    return false;
            }
        }
        return true;
    }
}
