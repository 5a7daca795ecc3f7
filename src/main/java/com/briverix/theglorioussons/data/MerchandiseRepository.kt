/*
 * Serves merchandise from a local Realm store and refreshes it from the remote manager. getMerch
 * and getMerchById read stored MerchRealm records and convert them to MerchModel. syncMerchData
 * fetches the remote list, writes only the items not already stored in equal form, and sets a
 * LiveData flag in the write's completion callback. QR lookups go straight to the remote manager.
 */
package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.local.model.MerchRealm
import com.briverix.theglorioussons.data.local.service.MerchRealmService
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.data.remote.FirebaseMerchManager
import io.realm.Realm

class MerchandiseRepository(
    private val firebaseManager: FirebaseMerchManager,
    private val merchRealmService: MerchRealmService
) {

    private val areMerchSynchronized = MutableLiveData<Boolean>()

    /**
     * onResult is skipped when the service returns null.
     */
    fun getMerch(realm: Realm, onResult: (List<MerchModel>) -> Unit) =
        merchRealmService.getMerch(realm)
            ?.map {
                merchRealmToUiModel(it)
            }?.let {
                onResult(it)
            }

    /**
     * Does nothing if the fetched list or the stored list is null.
     */
    fun syncMerchData(realm: Realm) {
        firebaseManager.fetchMerch { merchList ->
            merchList
                ?.let { newMerch ->
                    merchRealmService.getMerch(realm)
                        ?.map {
                            merchRealmToUiModel(it)
                        }?.let { oldMerch ->
                            val merchToUpdate = mutableListOf<MerchModel>()

                            newMerch.forEach {
                                // contains compares with equals, so an item is written only when
                                // no stored model equals it; if every fetched item matches, no
                                // write happens and the flag stays unset.
                                if (!oldMerch.contains(it)) {
                                    merchToUpdate.add(it)
                                }
                            }

                            if (merchToUpdate.isNotEmpty()) {
                                merchRealmService.addOrUpdateMerch(realm, merchToUpdate.map {
                                    merchModelToRealmModel(it)
                                }) {
                                    areMerchSynchronized.value = true
                                }
                            }
                        }
                }
        }
    }

    fun getMerchById(realm: Realm, id: String?, onResult: (MerchModel) -> Unit) {
        // A null id skips the lookup, and a missing record skips onResult.
        id?.let { merchRealmService.getMerchById(realm, it) }
            ?.let {
                onResult(merchRealmToUiModel(it))
            }
    }

    fun fetchMerchQrData(merchId: String, merchQrId: String, onResult: (MerchQrScannerResult) -> Unit) {
        firebaseManager.fetchMerchQrData(merchId, merchQrId) { onResult(it) }
    }

    fun getAreMerchSynchronizedLiveData(): LiveData<Boolean> {
        return areMerchSynchronized
    }

    private fun merchRealmToUiModel(realmModel: MerchRealm) = MerchModel(
        id = realmModel.id,
        image = realmModel.image,
        order = realmModel.order,
        title = realmModel.title,
        count = realmModel.count,
    )

    /**
     * The id must be non-null or the !! throws.
     */
    private fun merchModelToRealmModel(uiModel: MerchModel) = MerchRealm(
        id = uiModel.id!!,
        image = uiModel.image,
        order = uiModel.order,
        title = uiModel.title,
        count = uiModel.count,
    )
}
