/*
 * Reads and bulk-writes MerchRealm objects in a caller-supplied Realm. Merch is listed by
 * ascending order and found one at a time by id.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.MerchRealm

import io.realm.Realm

class MerchRealmService {

    fun getMerch(realm: Realm): List<MerchRealm> {
        // sort returns new sorted results rather than reordering the live findAll results.
        return realm.where(MerchRealm::class.java).findAll()
            .sort("order")
    }

    fun getMerchById(realm: Realm, id: String): MerchRealm? {
        return realm.where(MerchRealm::class.java).equalTo(ID, id).findFirst()
    }

    fun addOrUpdateMerch(
        realm: Realm,
        merch: List<MerchRealm>,
        onResult: (Boolean) -> Unit
    ): Boolean {
        return try {
            realm.executeTransactionAsync( { realmDb->
                realmDb.insertOrUpdate(merch)
            }, {
                onResult.invoke(true) // Successfully added or updated
            })
            // True means queued, not written; a failed async write does not invoke onResult.
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val ID = "id"
    }
}
