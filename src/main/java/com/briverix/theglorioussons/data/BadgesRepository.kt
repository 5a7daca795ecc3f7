/*
 * Copies remote badges into a local Realm store and serves them to callers as BadgeModel objects.
 * List and id lookups read through BadgeRealmService and convert each BadgeRealm to a BadgeModel
 * before invoking the callback. syncBadgeData fetches the remote list, compares it with the
 * converted local list, writes only the badges missing locally, and then posts true to the
 * synchronization LiveData. deleteBadges returns the service's result unchanged.
 */
package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.model.BadgeRealm
import com.briverix.theglorioussons.data.local.service.BadgeRealmService
import com.briverix.theglorioussons.data.model.collection.BadgeModel
import com.briverix.theglorioussons.data.remote.FirebaseBadgesManager

import io.realm.Realm

class BadgesRepository(private val firebaseManager: FirebaseBadgesManager,
                       private val badgeRealmService: BadgeRealmService) {

    private val areBadgesSynchronized = MutableLiveData<Boolean>()

    fun getBadges(realm: Realm, onResult: (badges: List<BadgeModel>) -> Unit): Unit? {
        return badgeRealmService.getBadges(realm)?.let { badges ->
            onResult.invoke(badges.map { badgeRealmToUiModel(it) })
        }
    }

    fun syncBadgeData(realm: Realm) {
        // Nothing is written when the remote list or the local query is null.
        firebaseManager.fetchBadges { firebaseBadgesList ->
            firebaseBadgesList?.let {
                badgeRealmService.getBadges(realm)?.let { badges ->
                    val badgesFromRealm = badges.map { realmBadges -> badgeRealmToUiModel(realmBadges) }
                    // Badges from Firebase that are not stored locally yet
                    val newBadges = firebaseBadgesList.filter { !badgesFromRealm.contains(it) }

                    if (newBadges.isNotEmpty()) {
                        val newModels = newBadges.map { newBadge -> badgeModelToRealmModel(newBadge) }
                        badgeRealmService.addOrUpdateBadges(realm, newModels) {
                            // postValue lets the flag be set from whichever thread runs the write
                            // callback; observers receive the value later on the main thread.
                            areBadgesSynchronized.postValue(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null without calling back when the id is null or the service finds no badge.
     */
    fun getBadgeById(realm: Realm, badgeId: String?, onResult: (BadgeModel) -> Unit): Unit? {
        return badgeId?.let {
            badgeRealmService.getBadgeById(realm, it)?.let { badge ->
                onResult.invoke(badgeRealmToUiModel(badge))
            }
        }
    }

    fun deleteBadges(realm: Realm): Boolean {
        return badgeRealmService.deleteBadges(realm)
    }

    fun getAreBadgesSynchronizedLiveData() : LiveData<Boolean> {
        return areBadgesSynchronized
    }

    /**
     * Needs a non-null id and date. BadgeRealm takes the date second, while BadgeModel takes it
     * third, so the argument order differs between the two mappers.
     */
    private fun badgeModelToRealmModel(badge: BadgeModel): BadgeRealm {
        return BadgeRealm(
            badge.id!!,
            badge.date!!,
            badge.name,
            badge.photo,
            badge.stamp,
            badge.isActive)
    }

    private fun badgeRealmToUiModel(badge: BadgeRealm): BadgeModel {
        return BadgeModel(
            badge.id,
            badge.name,
            badge.date,
            badge.photoUrl,
            badge.stampUrl,
            badge.isActive)
    }
}
