// Stand-in for Cloud Firestore's FirebaseFirestore: a small in-memory document database kept for
// the whole process. Writes apply at once; every call hands back a real Task that completes later
// on the main thread, after the caller has added its listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // document path ("STORY/abc/MESSAGES/1") -> its fields; whole numbers as Long, lists as
    // ArrayList, maps as HashMap
    static final TreeMap<String, HashMap<String, Object>> DOCS = new TreeMap<>();

    // set by disableNetwork: a document read then fails, as the real one's does for a document
    // not in its offline cache (the stand-in keeps none)
    static boolean offline;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in only, not in the real library: empties the store and enables the network, so
     * that a test (or the launcher) starts from an empty database.
     */
    public static void reset() {
        synchronized (DOCS) {
            DOCS.clear();
        }
        offline = false;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public Task<Void> enableNetwork() {
        offline = false;
        return succeed(null);
    }

    public Task<Void> disableNetwork() {
        offline = true;
        return succeed(null);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /**
     * Runs the function at once against the store; its writes apply together when it returns,
     * none when it throws or one of them fails.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        synchronized (DOCS) {
            Transaction transaction = new Transaction();
            TResult result;
            try {
                result = function.apply(transaction);
            } catch (FirebaseFirestoreException e) {
                return fail(e);
            } catch (RuntimeException e) {
                return fail(new FirebaseFirestoreException("Transaction failed: " + e, e));
            }
            FirebaseFirestoreException failure = transaction.batch.apply();
            return failure != null ? FirebaseFirestore.<TResult>fail(failure) : succeed(result);
        }
    }

    // ---- helpers shared by the other classes of the stand-in ----

    static <T> Task<T> succeed(final T result) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    static <T> Task<T> fail(final Exception e) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String autoId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++)
            id.append(chars.charAt(random.nextInt(chars.length())));
        return id.toString();
    }

    /** A deep copy in the store's own types: Long, Double, String, Boolean, Date, ArrayList, HashMap. */
    static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double)
            return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        if (value instanceof Date)
            return new Date(((Date) value).getTime());
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value)
                list.add(copy(element));
            return list;
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            return map;
        }
        throw new IllegalArgumentException("Unsupported type for Firestore: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> copyFields(Object data) {
        if (!(data instanceof Map))
            throw new IllegalArgumentException("Only a Map can be written as a document");
        return (HashMap<String, Object>) copy(data);
    }

    // Firestore's order of types: null, booleans, numbers, dates, strings, arrays, maps
    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Date) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        return 6;
    }

    static boolean sameType(Object a, Object b) {
        return rank(a) == rank(b);
    }

    static int compare(Object a, Object b) {
        int ranks = Integer.compare(rank(a), rank(b));
        if (ranks != 0)
            return ranks;
        if (a instanceof Boolean)
            return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Long && b instanceof Long)
            return ((Long) a).compareTo((Long) b);
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Date)
            return ((Date) a).compareTo((Date) b);
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        if (a instanceof List) {
            List<?> x = (List<?>) a, y = (List<?>) b;
            for (int i = 0; i < x.size() && i < y.size(); i++) {
                int c = compare(x.get(i), y.get(i));
                if (c != 0)
                    return c;
            }
            return Integer.compare(x.size(), y.size());
        }
        return 0;
    }

    static boolean valueEquals(Object a, Object b) {
        if (a instanceof Map || b instanceof Map)
            return a != null && a.equals(b);
        return compare(a, b) == 0;
    }
}
