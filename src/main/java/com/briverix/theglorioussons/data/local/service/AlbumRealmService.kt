/*
 * Reads and writes AlbumRealm objects in a Realm supplied by the caller, who owns that instance
 * and its thread. Lookups go by the id field, and listings come sorted by order.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.AlbumRealm

import io.realm.Realm

class AlbumRealmService {

    fun getAlbums(realm: Realm): List<AlbumRealm> {
        return realm.where(AlbumRealm::class.java).findAll()
            .sort("order")
    }

    fun getAlbumById(realm: Realm, id: String): AlbumRealm? {
        return realm.where(AlbumRealm::class.java).equalTo(ID, id).findFirst()
    }

    fun addOrUpdateAlbums(
        realm: Realm,
        albums: List<AlbumRealm>,
        onResult: (Boolean) -> Unit
    ): Boolean {
        return try {
            realm.executeTransactionAsync( { realmDb->
                realmDb.insertOrUpdate(albums)
            }, {
                onResult.invoke(true) // Successfully added or updated
            })
            // True only means the async transaction was started. The write finishes later, and
            // onResult runs only when it succeeds.
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val ID = "id"
    }
}
