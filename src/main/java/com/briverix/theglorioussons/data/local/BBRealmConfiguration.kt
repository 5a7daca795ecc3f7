/*
 * Supplies the Realm configuration at schema version 8, with BBMigration upgrading older files.
 * Each read of configuration builds a new one.
 */
package com.briverix.theglorioussons.data.local

import io.realm.RealmConfiguration

class BBRealmConfiguration {

    companion object {
        private const val SCHEMA_VERSION = 8L

        val configuration: RealmConfiguration
            get() = RealmConfiguration.Builder().schemaVersion(SCHEMA_VERSION)
                .migration(BBMigration())
                .build()
    }
}
