// Stand-in for Firestore's DocumentSnapshot: a copy of one document of the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    final HashMap<String, Object> data;

    @SuppressWarnings("unchecked")
    DocumentSnapshot(String id, HashMap<String, Object> data) {
        this.id = id;
        this.data = (HashMap<String, Object>) FirebaseFirestore.value(data);
    }

    public String getId() {
        return id;
    }

    /** Null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) FirebaseFirestore.value(data);
    }

    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.value(data.get(field));
    }
}
