/*
 * Stores and clears MediaRealm objects in a caller-supplied Realm, using blocking write
 * transactions on the calling thread. Both addOrUpdateMedia overloads follow one pattern: begin,
 * copy or update by primary key, then commit. On any exception they cancel the open transaction
 * and return false.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.MediaRealm

import io.realm.Realm

class MediaRealmService {

    fun getAllMedia(realm: Realm): List<MediaRealm> {
        return realm.where(MediaRealm::class.java).findAll()
    }

    fun addOrUpdateMedia(
        realm: Realm,
        mediaItem: MediaRealm
    ): Boolean {
        return try {
            realm.beginTransaction()
            // The managed copy this returns is dropped, so callers keep holding their unmanaged
            // object.
            realm.copyToRealmOrUpdate(mediaItem)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    fun addOrUpdateMedia(realm: Realm, mediaFeeds: List<MediaRealm>): Boolean {
        return try {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(mediaFeeds)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    fun deleteMedia(realm: Realm): Boolean {
        return try {
            realm.beginTransaction()
            // Deletes every MediaRealm row; an empty table still commits and returns true.
            realm.where(MediaRealm::class.java).findAll().deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }
}
