// Stand-in for Firestore's DocumentReference: one document path in the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    /** A missing document gives a snapshot whose data is null. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path));
    }

    /** The data is a map of fields; SetOptions.merge() is the only option, so fields are merged. */
    public Task<Void> set(Object data, SetOptions options) {
        firestore.merge(path, (Map<?, ?>) data);
        return Tasks.forResult(null);
    }

    /** Fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        if (!firestore.update(path, field, value)) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    /** First delivers the current snapshot, then one after each change of the document. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(new Runnable() {
            private boolean delivered;
            private Map<String, Object> last;

            @Override
            public void run() {
                DocumentSnapshot now = firestore.read(path);
                if (delivered && Objects.equals(last, now.data)) return;
                delivered = true;
                last = now.data;
                listener.onEvent(now, null);
            }
        });
    }
}
