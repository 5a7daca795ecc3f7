/*
 * Reads, writes and deletes ProfileRealm objects in a caller-supplied Realm, telling profiles
 * apart by the isPublicProfile flag. Every write is a blocking transaction that cancels on any
 * exception, so the Realm is not left mid-transaction.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.ProfileRealm

import io.realm.Realm

class ProfileRealmService {

    /**
     * If several profiles share the flag, only the first match is returned; no match gives null.
     */
    fun getProfile(realm: Realm, isPublicProfile: Boolean): ProfileRealm? {
        return realm.where(ProfileRealm::class.java)
            .equalTo("isPublicProfile", isPublicProfile)
            .findFirst()
    }

    /**
     * Matches name exactly and returns every hit, which may be an empty list.
     */
    fun getProfileByName(realm: Realm, name: String): List<ProfileRealm> {
        return realm.where(ProfileRealm::class.java)
            .equalTo("name", name).findAll()
    }

    fun addOrUpdateProfile(
        realm: Realm,
        profile: ProfileRealm
    ): Boolean {
        return try {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(profile)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    fun deleteProfile(realm: Realm, isPublicProfile: Boolean): Boolean {
        return try {
            realm.beginTransaction()
            // Removes all profiles with this flag, not just the one getProfile would return.
            realm.where(ProfileRealm::class.java)
                .equalTo("isPublicProfile", isPublicProfile)
                .findAll().deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }
}
