package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.local.model.RewardRealm
import com.briverix.theglorioussons.data.local.service.RewardRealmService
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.remote.FirebaseRewardsManager
import io.realm.Realm

class RewardsRepository(
    private val firebaseManager: FirebaseRewardsManager,
    private val rewardRealmService: RewardRealmService
) {
    /**
     * Has no initial value and is only ever set to true, never reset to false.
     */
    private val areRewardsSynchronized = MutableLiveData<Boolean>()
    val areRewardsSynchronizedLiveData: LiveData<Boolean>
        get() = areRewardsSynchronized


    /**
     * Retrieves the list of rewards from Realm
     */
    fun getRewards(
        realm: Realm,
        onResult: (List<RewardModel>) -> Unit
    ): Unit? =
        rewardRealmService.getRewards(realm)?.let { localRewards ->
            onResult(localRewards.map { rewardRealmModel ->
                rewardRealmToUiModel(rewardRealmModel)
            })
        }

    /**
     *  Synchronizes rewards with Firebase
     *  App should keep a local copy of the data updated in the device:
     *  Data is pulled from Firestore and saved in Realm
     *  If data in Firestore changed, then update it in the device (sync)
     */
    fun syncRewardData(realm: Realm) {
        // A null list from Firestore leaves Realm and the sync flag untouched.
        firebaseManager.fetchRewards { firebaseRewardsList ->
            firebaseRewardsList?.let {

                // If the Realm service returns null, the Firestore data is dropped for this call.
                rewardRealmService.getRewards(realm)?.let { realmRewardsList ->
                    // Rewards held in realm
                    val localRewardsList = realmRewardsList.map { rewardRealmModel ->
                        rewardRealmToUiModel(
                            rewardRealmModel
                        )
                    }
                    // Rewards from Firestore that have changed from rewards in Realm
                    val updated = firebaseRewardsList.filterNot {
                        // contains uses RewardModel.equals, so a Firestore reward is skipped only
                        // when it equals a local one; any differing field marks it as updated.
                        localRewardsList.contains(
                            it
                        )
                    }

                    // Observers get a value only when something was written; an unchanged sync
                    // emits nothing.
                    if (updated.isNotEmpty()) {
                        // Updated rewards should be added to Realm
                        val realmRewards: List<RewardRealm> =
                            updated.map { reward ->
                                rewardModelToRealmModel(
                                    reward
                                )
                            }
                        // Only new or changed rewards are written; local rewards missing from
                        // Firestore stay in Realm.
                        rewardRealmService.addOrUpdateRewards(realm, realmRewards)
                        // The value is assigned directly, which LiveData permits only on the main
                        // thread.
                        areRewardsSynchronized.value = true
                        // Rewards have been udpated, we can let the ViewModel know
                    }
                }
            }
        }
    }

    fun getRewardById(
        realm: Realm,
        id: String?,
        onResult: (RewardModel) -> Unit
    ) {
        // A null id or an id not found in Realm means onResult is never called.
        id?.let { rewardId ->
            rewardRealmService.getRewardById(realm, rewardId)?.let { rewardRealmModel ->
                    rewardRealmToUiModel(rewardRealmModel)
                }?.let { reward ->
                    onResult(reward)
                }
        }
    }

    // Converts a RewardRealm model to a RewardModel
    private fun rewardRealmToUiModel(rewardRealm: RewardRealm): RewardModel {
        // Arguments are positional, so their order must match the RewardModel constructor.
        return RewardModel(
            rewardRealm.id,
            rewardRealm.description,
            rewardRealm.image,
            rewardRealm.order,
            rewardRealm.requiredStamps,
            rewardRealm.title,
            rewardRealm.content,
            rewardRealm.type,
            rewardRealm.unlocked
        )
    }

    // Converts a RewardModel model to a RewardRealm
    private fun rewardModelToRealmModel(reward: RewardModel): RewardRealm {
        // Arguments are positional, so their order must match the RewardRealm constructor.
        return RewardRealm(
            reward.id,
            reward.description,
            reward.image,
            reward.order,
            reward.requiredStamps,
            reward.title,
            reward.content,
            reward.type,
            reward.unlocked
        )
    }


}
