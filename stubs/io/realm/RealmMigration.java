// Stand-in for Realm's RealmMigration: run by Realm.getInstance when a store's version is below the configuration's.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
