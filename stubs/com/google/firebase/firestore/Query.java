// Stand-in for Firestore's Query: filters, ordering, cursor and limit over one collection of the
// in-memory FirebaseFirestore. Results come in document id order unless ordered by fields.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final List<String> inFields = new ArrayList<>();
    private final List<List<?>> inValues = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    private List<?> startAt;
    private long limitToLast = -1;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.inFields.addAll(inFields);
        query.inValues.addAll(inValues);
        query.orderBy.addAll(orderBy);
        query.startAt = startAt;
        query.limitToLast = limitToLast;
        return query;
    }

    /** Documents whose field equals one of the values. */
    public Query whereIn(String field, List<?> values) {
        Query query = copy();
        query.inFields.add(field);
        query.inValues.add((List<?>) FirebaseFirestore.value(values));
        return query;
    }

    /** Ascending; documents without the field are left out, as Firestore does. */
    public Query orderBy(String field) {
        Query query = copy();
        query.orderBy.add(field);
        return query;
    }

    /** Inclusive cursor on the orderBy fields. */
    public Query startAt(Object... fieldValues) {
        // This stub accepts any number of values: with no orderBy the cursor is ignored, and with
        // more values than orderBy fields results() throws later, whereas Firestore throws at this
        // call.
        Query query = copy();
        query.startAt = (List<?>) FirebaseFirestore.value(Arrays.asList(fieldValues));
        return query;
    }

    /** The last limit documents of the ordered results, still in that order. */
    public Query limitToLast(long limit) {
        // Zero is accepted here and a negative limit means no limit, whereas Firestore requires a
        // positive limit and at least one orderBy for limitToLast.
        Query query = copy();
        query.limitToLast = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        // The task is already complete with the current results, whereas Firestore's task finishes
        // later.
        return Tasks.forResult(new QuerySnapshot(results(), null));
    }

    /**
     * First delivers every matching document as ADDED, then after each write that changes the
     * results, the changes as ADDED, MODIFIED or REMOVED.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(new Runnable() {
            private Map<String, DocumentSnapshot> last;

            @Override
            public void run() {
                List<DocumentSnapshot> now = results();
                List<DocumentChange> changes = new ArrayList<>();
                Map<String, DocumentSnapshot> seen = new HashMap<>();
                for (DocumentSnapshot document : now) {
                    seen.put(document.getId(), document);
                    DocumentSnapshot before = last == null ? null : last.remove(document.getId());
                    if (before == null) {
                        changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                    } else if (!before.data.equals(document.data)) {
                        changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                    }
                }
                boolean first = last == null;
                if (!first) {
                    for (DocumentSnapshot gone : last.values()) {
                        changes.add(new DocumentChange(DocumentChange.Type.REMOVED, gone));
                    }
                }
                last = seen;
                if (first || !changes.isEmpty()) listener.onEvent(new QuerySnapshot(now, changes), null);
            }
        });
    }

    private List<DocumentSnapshot> results() {
        List<DocumentSnapshot> documents = firestore.documentsOf(path);
        for (int i = 0; i < inFields.size(); i++) {
            String field = inFields.get(i);
            List<?> values = inValues.get(i);
            documents.removeIf(document -> !document.data.containsKey(field)
                    || values.stream().noneMatch(value -> equal(value, document.data.get(field))));
        }
        if (!orderBy.isEmpty()) {
            documents.removeIf(document -> !document.data.keySet().containsAll(orderBy));
            documents.sort((a, b) -> compareFields(a, b.data, orderBy.size()));
            if (startAt != null) {
                HashMap<String, Object> cursor = new HashMap<>();
                for (int i = 0; i < startAt.size(); i++) cursor.put(orderBy.get(i), startAt.get(i));
                documents.removeIf(document -> compareFields(document, cursor, startAt.size()) < 0);
            }
        }
        if (limitToLast >= 0 && documents.size() > limitToLast) {
            documents = documents.subList(documents.size() - (int) limitToLast, documents.size());
        }
        return documents;
    }

    /** Compares the document with the values of the first count orderBy fields. */
    private int compareFields(DocumentSnapshot document, Map<String, Object> values, int count) {
        for (int i = 0; i < count; i++) {
            int result = FirebaseFirestore.compare(document.data.get(orderBy.get(i)), values.get(orderBy.get(i)));
            if (result != 0) return result;
        }
        return 0;
    }

    private static boolean equal(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? FirebaseFirestore.compare(a, b) == 0 : Objects.equals(a, b);
    }
}
