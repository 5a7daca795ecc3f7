/*
 * Loads all badges and keeps only those whose ids appear in a profile's stampIds, either the
 * user's own profile or a public one. The list is sorted newest first. Results go out as one-shot
 * SingleEvent<Outcome> values through LiveData, posted from repository callbacks. Repository calls
 * that take realm share the realm from BaseViewModel, which is closed in onCleared.
 */
package com.briverix.theglorioussons.ui.main.collection.badge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.BadgesRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.BadgeModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class BadgesViewModel(
    private val badgesRepository: BadgesRepository,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    private val mutableBadgesLiveData = MutableLiveData<SingleEvent<Outcome<List<BadgeModel>>>>()

    val badgesLiveData: LiveData<SingleEvent<Outcome<List<BadgeModel>>>>
        get() = mutableBadgesLiveData

    private val mutableBadgeLiveData = MutableLiveData<SingleEvent<BadgeModel>>()

    val badgeLiveData: LiveData<SingleEvent<BadgeModel>>
        get() = mutableBadgeLiveData

    /**
     * Empty until setPublicProfileId is called. While it is empty, public-profile requests never
     * reach the profile lookup.
     */
    private var publicProfileId: String = ""

    override fun onCleared() {
        super.onCleared()
        realm.close()
    }

    fun setPublicProfileId(publicProfileId: String) {
        this.publicProfileId = publicProfileId
    }

    fun getBadges(isPublicProfile: Boolean) {
        // Shows the loading state before the repository call.
        mutableBadgesLiveData.postValue(SingleEvent(Outcome.loading(true)))
        badgesRepository.getBadges(realm) { badges ->
            if (!badges.isNullOrEmpty()) {
                if (!isPublicProfile) profileRepository.getProfile(realm, isPublicProfile) { handleProfileResult(badges, it) }
                else {
                    // With a public profile and no id set, nothing more is posted after
                    // loading(true).
                    if(publicProfileId.isNotEmpty()) {
                        profileRepository.getProfileById(publicProfileId) { handleProfileResult(badges, it) }
                    }
                }
            } else mutableBadgesLiveData.postValue(SingleEvent(Outcome.loading(false)))
        }
    }

    private fun handleProfileResult(badges: List<BadgeModel>, profileModel: ProfileModel?) {
        if (profileModel == null) {
            // A missing profile yields an empty Success rather than an error.
            mutableBadgesLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
        } else {
            val badgeModels = arrayListOf<BadgeModel>()
            // Example: stampIds [b, a] and badges a (date 5), b (date 9), c gives [b, a], both
            // marked active; c is left out. A stamp id listed twice adds its badge twice.
            profileModel.stampIds.forEach { stampId ->
                badges.forEach { if (it.id == stampId) with(it) { isActive = true; badgeModels.add(this) } }
            }
            mutableBadgesLiveData.postValue(SingleEvent(Outcome.success(badgeModels.sortedByDescending { it.date })))
        }
    }

    fun getBadgeById(id: String) = badgesRepository.getBadgeById(realm, id) { mutableBadgeLiveData.postValue(SingleEvent(it)) }

    val areBadgesSynchronizedLiveData: LiveData<Boolean>
        get() = badgesRepository.getAreBadgesSynchronizedLiveData()

    val isPublicProfileSynchronizedLiveData: LiveData<Boolean>
        get() = profileRepository.isPublicProfileSynchronizedLiveData
}
