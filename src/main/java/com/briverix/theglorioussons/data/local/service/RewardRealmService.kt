/*
 * Reads and writes RewardRealm objects in a caller-supplied Realm. Rewards are listed by ascending
 * order and found one at a time by id.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.RewardRealm

import io.realm.Realm

class RewardRealmService {

    fun getRewards(realm: Realm): List<RewardRealm> {
        return realm.where(RewardRealm::class.java).findAll()
            .sort("order")
    }

    fun getRewardById(realm: Realm, id: String): RewardRealm? {
        return realm.where(RewardRealm::class.java).equalTo(ID, id).findFirst()
    }

    fun addOrUpdateRewards(
        realm: Realm,
        rewards: List<RewardRealm>
    ): Boolean {
        return try {
            realm.beginTransaction()
            // This write blocks the calling thread, so the returned Boolean reflects whether the
            // commit itself succeeded.
            realm.copyToRealmOrUpdate(rewards)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    companion object {
        private const val ID = "id"
    }
}
