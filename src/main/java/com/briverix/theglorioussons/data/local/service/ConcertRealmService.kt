/*
 * Reads and bulk-writes ConcertRealm objects in a caller-supplied Realm. Concerts are listed
 * without sorting and looked up one at a time by id.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.ConcertRealm

import io.realm.Realm

class ConcertRealmService {

    fun getConcerts(realm: Realm): List<ConcertRealm> {
        return realm.where(ConcertRealm::class.java)
            .findAll()
    }
    fun getConcertById(realm: Realm, id: String): ConcertRealm? {
        return realm.where(ConcertRealm::class.java).equalTo(ID, id).findFirst()
    }

    fun addOrUpdateConcerts(
        realm: Realm,
        concerts: List<ConcertRealm>,
        onResult: (Boolean) -> Unit
    ): Boolean {
        return try {
            // insertOrUpdate replaces existing rows by primary key. The true returned below only
            // reports that this transaction was queued, and onResult is called only on success.
            realm.executeTransactionAsync( { realmDb->
                realmDb.insertOrUpdate(concerts)
            }, {
                onResult.invoke(true) // Successfully added or updated
            })
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val ID = "id"
    }
}
