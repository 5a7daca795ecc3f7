/*
 * Loads media from the repository into single-event LiveData and forwards model updates. Both go
 * through the base class's realm, which is closed when the view model is cleared.
 */
package com.briverix.theglorioussons.ui.main.media

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class MediaViewModel(
    private val mediaRepository: MediaRepository
) : BaseViewModel() {

    private val mutableMediaLiveData: MutableLiveData<SingleEvent<Outcome<MutableList<MediaModel>>>> =
        MutableLiveData()
    val mediaLiveData: LiveData<SingleEvent<Outcome<MutableList<MediaModel>>>>
        get() = mutableMediaLiveData

    /**
     * Each read returns the repository's own LiveData, so its values come straight from the
     * repository.
     */
    val isMediaSynchronizedLiveData: LiveData<Boolean>
        get() = mediaRepository.getIsMediaSynchronizedLiveData()

    override fun onCleared() {
        super.onCleared()
        realm.close()
    }

    fun getMedia() {
        // Loading is posted before the repository call, but nothing here posts loading(false).
        mutableMediaLiveData.value = SingleEvent(Outcome.loading(true))
        mediaRepository.getMedia(realm) { list ->
            list?.let {
                // A null or empty list posts nothing, so the last outcome observers saw remains
                // loading.
                if (it.isNotEmpty()) mutableMediaLiveData.value = SingleEvent(Outcome.success(it.toMutableList()))
            }
        }
    }

    fun updateModel(model: MediaModel) {
        mediaRepository.updateMedia(realm, model)
    }

}
