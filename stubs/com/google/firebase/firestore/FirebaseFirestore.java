// Stand-in for Firebase Firestore: an in-memory document database shared by the whole process.
// Documents live under their full path ("merch/m1/qrcodes/q1"); values are stored as Firestore
// stores them (whole numbers as Long, decimals as Double, maps as HashMap, lists as ArrayList).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final TreeMap<String, HashMap<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** The documents directly inside a collection, ordered by id. */
    synchronized List<DocumentSnapshot> documentsOf(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, HashMap<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) break;
            String id = entry.getKey().substring(prefix.length());
            if (!id.contains("/")) result.add(new DocumentSnapshot(id, entry.getValue()));
        }
        return result;
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), documents.get(path));
    }

    /** Writes the fields into the document, creating it when absent; nested maps are merged too. */
    synchronized void merge(String path, Map<?, ?> fields) {
        HashMap<String, Object> document = documents.get(path);
        if (document == null) {
            document = new HashMap<>();
            documents.put(path, document);
        }
        mergeInto(document, fields);
        changed();
    }

    /** Replaces one field of an existing document; false when there is no such document. */
    synchronized boolean update(String path, String field, Object value) {
        HashMap<String, Object> document = documents.get(path);
        if (document == null) return false;
        document.put(field, value(value));
        changed();
        return true;
    }

    synchronized String autoId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        return id.toString();
    }

    /** Runs the refresh on the main looper now and after every later write, until removed. */
    ListenerRegistration listen(Runnable refresh) {
        Registration registration = new Registration(refresh);
        synchronized (this) {
            registrations.add(registration);
        }
        registration.post();
        return registration;
    }

    private void changed() {
        for (Registration registration : registrations) registration.post();
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(HashMap<String, Object> target, Map<?, ?> fields) {
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            String key = String.valueOf(field.getKey());
            Object old = target.get(key);
            if (old instanceof HashMap && field.getValue() instanceof Map) {
                mergeInto((HashMap<String, Object>) old, (Map<?, ?>) field.getValue());
            } else {
                target.put(key, value(field.getValue()));
            }
        }
    }

    /** A stored copy of the value, with Firestore's types; also used to hand out copies. */
    static Object value(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), value(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(value(item));
            return list;
        }
        return value;
    }

    /** Firestore's value order: null, booleans, numbers, then other types; like types by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) return rank;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    private final class Registration implements ListenerRegistration {
        private final Runnable refresh;
        private volatile boolean active = true;

        Registration(Runnable refresh) {
            this.refresh = refresh;
        }

        void post() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) refresh.run();
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
