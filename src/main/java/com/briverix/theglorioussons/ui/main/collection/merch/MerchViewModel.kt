/*
 * Builds the merchandise list for a profile by joining the catalogue from MerchandiseRepository
 * with the counts stored on that profile. It publishes this list, and single items looked up by
 * id, as LiveData. Both repository calls share the realm from BaseViewModel, and onCleared closes
 * that realm, so nothing should be fetched after the view model is cleared.
 */
package com.briverix.theglorioussons.ui.main.collection.merch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.firebase.auth.FirebaseAuth

class MerchViewModel(private val merchandiseRepository: MerchandiseRepository,
                     private val profileRepository: ProfileRepository) : BaseViewModel() {

    //region LiveData Observed Objects
    private val merchListLiveData = MutableLiveData<SingleEvent<Outcome<List<MerchModel>>>>()
    private val merchLiveData = MutableLiveData<MerchModel>()
    //endregion

    override fun onCleared() {
        super.onCleared()

        realm.close()
    }

    fun getMerchs(publicProfileId: String) {

        // The loading outcome is set synchronously with value, so this call must run on the main
        // thread; the later success is sent with postValue from the callback.
        merchListLiveData.value = SingleEvent(Outcome.loading(true))
        // If the repository passes back null, nothing more is posted and the loading outcome stays
        // as the last value.
        merchandiseRepository.getMerch(realm) { list ->
            if (list != null) {
                // an empty public profile id means the signed-in user's own profile
                val profileId = if (publicProfileId.isEmpty()) {
                    FirebaseAuth.getInstance().uid
                } else {
                    publicProfileId
                }
                profileRepository.getProfileById(profileId) { response ->
                    val profileMerch = mutableListOf<MerchModel>()
                    // For every entry in the profile's merchIds, each catalogue model with the
                    // same id gets that entry's count. The cast fails if count is not a Long.
                    for (merchEntry in response.merchIds) {
                        for (merchModel in list) {
                            if (merchModel.id == merchEntry["id"]) {
                                merchModel.count = merchEntry["count"] as Long
                            }
                        }
                    }
                    // Items that have no profile entry are still included and keep their current
                    // count.
                    profileMerch.addAll(list)
                    merchListLiveData.postValue(SingleEvent(Outcome.success(profileMerch.sortedBy { it.order})))
                }

            }
        }
    }

    fun getMerchById(id: String?) {
        merchandiseRepository.getMerchById(realm, id) {
            merchLiveData.postValue(it)
        }
    }

    fun getAreMerchSynchronizedLiveData(): LiveData<Boolean> = merchandiseRepository.getAreMerchSynchronizedLiveData()

    fun getMerchListLiveData(): LiveData<SingleEvent<Outcome<List<MerchModel>>>> = merchListLiveData

    fun getMerchLiveData(): LiveData<MerchModel> = merchLiveData
}
