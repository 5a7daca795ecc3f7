/*
 * Loads the reward list, marks each reward whose id is in the profile's `rewardIds` as
 * `AVAILABLE`, and publishes the result as a loading outcome followed by a success outcome. It
 * also looks up one reward and sends it to the photo, video or URL stream according to its type.
 * The realm inherited from `BaseViewModel` is passed to each repository lookup and closed in
 * `onCleared`.
 */
package com.briverix.theglorioussons.ui.main.collection.reward

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.model.collection.RewardStatus
import com.briverix.theglorioussons.data.model.collection.UrlModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.PHOTO_TYPE
import com.briverix.theglorioussons.util.URL_TYPE
import com.briverix.theglorioussons.util.VIDEO_TYPE
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class RewardsViewModel(private val rewardsRepository: RewardsRepository,
                       internal val profileRepository: ProfileRepository) : BaseViewModel() {

    // region live data
    internal val rewardsLiveData = MutableLiveData<SingleEvent<Outcome<List<RewardModel>>>>()
    private val photoContentUrlLiveData = MutableLiveData<String>()
    private val videoUrlContentLiveData = MutableLiveData<SingleEvent<RewardModel>>()
    private val urlContentLiveData = MutableLiveData<UrlModel?>()
    // endregion

    // region public methods
    override fun onCleared() {
        super.onCleared()
        realm.close()
    }

    fun getRewards(isPublicProfile: Boolean) {
        rewardsLiveData.value = SingleEvent(Outcome.loading(true))
        // If the repository hands back null rewards, nothing follows the loading outcome, so
        // observers stay in the loading state.
        rewardsRepository.getRewards(realm) { rewards ->
            rewards?.let {
                profileRepository.getProfile(realm, isPublicProfile) { profile ->
                    // Mark every reward owned by the profile as available
                    profile?.rewardIds?.let { rewardIds ->
                        for (id in rewardIds) {
                            // Every owned id scans the whole list and mutates matching rewards in
                            // place. With ids [a, c] and rewards a, b, c, a and c become
                            // `AVAILABLE` and b keeps its status. Ids with no matching reward are
                            // ignored, and duplicate ids just set the status again.
                            rewards.filter { id == it.id }.forEach { it.status = RewardStatus.AVAILABLE }
                        }
                    }
                    // A null profile or null `rewardIds` still posts success, with every status
                    // left as the repository gave it.
                    rewardsLiveData.value = SingleEvent(Outcome.success(rewards.toList()))
                }
            }
        }
    }

    fun getRewardById(id: String) {
        rewardsRepository.getRewardById(realm, id) { rewardModel ->
            val type = rewardModel.type
            val content = rewardModel.content
            val title = rewardModel.title
            // A reward missing its type, content or title, or with empty content, is dropped
            // silently. A type matching none of the three constants also falls through the `when`
            // with no effect.
            if (type != null && content != null && title != null && content.isNotEmpty()) {
                when (type) {
                    PHOTO_TYPE -> handleRewardPhotoType(content)
                    VIDEO_TYPE -> handleRewardVideoType(rewardModel)
                    URL_TYPE -> handleRewardUrlType(content, title)
                }
            }
        }
    }

    fun clearUrlContent() {
        // `postValue` applies the reset on the main thread later, not at once. Photo and URL use
        // plain LiveData, so a new observer would otherwise receive the last URL again.
        urlContentLiveData.postValue(null)
    }

    // region observe live data
    fun getAreRewardsSynchronizedLiveData(): LiveData<Boolean> {
        return rewardsRepository.areRewardsSynchronizedLiveData
    }

    fun getRewardsLiveData(): LiveData<SingleEvent<Outcome<List<RewardModel>>>> {
        return rewardsLiveData
    }

    fun getPhotoContentLiveData(): LiveData<String> {
        return photoContentUrlLiveData
    }

    fun getVideoContentLiveData(): LiveData<SingleEvent<RewardModel>> {
        return videoUrlContentLiveData
    }

    fun getUrlContentLiveData(): LiveData<UrlModel?> {
        return urlContentLiveData
    }
    // endregion
    // endregion

    // region private methods
    private fun handleRewardPhotoType(data: String) {
        photoContentUrlLiveData.value = data
    }

    private fun handleRewardVideoType(rewardModel: RewardModel) {
        // Only video is wrapped in `SingleEvent` and posted asynchronously. Photo and URL are set
        // synchronously, so `getRewardById`'s callback must run on the main thread for those two.
        videoUrlContentLiveData.postValue(SingleEvent(rewardModel))
    }

    private fun handleRewardUrlType(data: String, title: String) {
        urlContentLiveData.value = UrlModel(data, title)
    }
    // endregion
}
