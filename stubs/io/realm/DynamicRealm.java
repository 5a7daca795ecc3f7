// Stand-in for Realm's DynamicRealm: a store opened by name, without model classes; here it gives the schema
// record a migration changes.
package io.realm;

public class DynamicRealm extends BaseRealm {

    DynamicRealm(RealmConfiguration configuration) {
        super(configuration);
    }

    /** Opens the configuration's store as it is, without migrating it (so an old store can be set up). */
    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(configuration);
    }
}
