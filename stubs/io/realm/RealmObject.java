// Stand-in for Realm's RealmObject: base of stored models; objects read from a Realm remember it so they can be deleted.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** The Realm this object was read from; null for objects the app built itself. */
    transient Realm realm;

    /** Deletes this object's row; needs a write transaction of the Realm it came from. */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realm.remove(this);
        realm = null;
    }
}
