// Stand-in for Realm's RealmResults: a snapshot list of the objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

public class RealmResults<E> extends ArrayList<E> {

    /** A new result sorted ascending by the field, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        sorted.sort(Comparator.comparing(e -> (Comparable) BaseRealm.value(e, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return sorted;
    }

    /** Deletes every found object's row; needs a write transaction. True when there was any. */
    public boolean deleteAllFromRealm() {
        for (E e : this) {
            ((RealmObject) e).deleteFromRealm();
        }
        return !isEmpty();
    }
}
