/*
 * Reads, bulk-writes and clears BadgeRealm objects in a caller-supplied Realm. Bulk writes run as
 * an async transaction reported through a callback, while deleteBadges runs a blocking transaction
 * on the calling thread.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.BadgeRealm

import io.realm.Realm

class BadgeRealmService {

    fun getBadges(realm: Realm): List<BadgeRealm> {
        return realm.where(BadgeRealm::class.java).findAll()
    }

    fun addOrUpdateBadges(
        realm: Realm,
        badges: List<BadgeRealm>,
        onResult: (Boolean) -> Unit
    ): Boolean {
        return try {
            realm.executeTransactionAsync( { realmDb->
                realmDb.insertOrUpdate(badges)
            }, {
                onResult.invoke(true) // Successfully added or updated
            })
            // Returned as soon as the transaction is queued, before insertOrUpdate has run.
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getBadgeById(realm: Realm, id: String): BadgeRealm? {
        return realm.where(BadgeRealm::class.java).equalTo(ID, id).findFirst()
    }

    fun deleteBadges(realm: Realm): Boolean {
        return try {
            realm.beginTransaction()
            realm.where(BadgeRealm::class.java).findAll().deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            // Cancelling keeps a failed delete from leaving this Realm inside an open write
            // transaction, so a later beginTransaction on the same instance does not fail.
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    companion object {
        private const val ID = "id"
    }
}
