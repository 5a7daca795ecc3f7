/*
 * Loads albums and narrows them to those the profile lists, posting each result as a one-shot
 * Outcome event for the albums screen. getAlbums posts a loading outcome, then chains the album
 * lookup and the profile lookup through callbacks on the shared realm, which onCleared closes. The
 * sync flags are passed straight through from the repositories on every access.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class AlbumsViewModel(
        private val albumsRepository: AlbumsRepository,
        private val profileRepository: ProfileRepository) :
        BaseViewModel() {

    private val mutableAlbumsLiveData = MutableLiveData<SingleEvent<Outcome<List<AlbumModel>>>>()
    val albumsLiveData: LiveData<SingleEvent<Outcome<List<AlbumModel>>>>
        get() = mutableAlbumsLiveData

    val areAlbumsSynchronizedLiveData: LiveData<Boolean>
        get() = albumsRepository.getAreAlbumsSynchronizedLiveData()

    val isProfileSynchronizedLiveData: LiveData<Boolean>
        get() = profileRepository.isProfileSynchronizedLiveData

    val isPublicProfileSynchronizedLiveData: LiveData<Boolean>
        get() = profileRepository.isPublicProfileSynchronizedLiveData

    override fun onCleared() {
        super.onCleared()

        realm.close()
    }

    fun getAlbums(isPublicProfile: Boolean) {
        // postValue can be called from any thread; if several posts land before the main thread
        // runs, only the last is delivered, so this loading event can be superseded.
        mutableAlbumsLiveData.postValue(SingleEvent(Outcome.loading(true)))

        // A null album list posts nothing after the loading event.
        albumsRepository.getAlbums(realm) { albums ->
            albums?.let {
                // No albums stored yet gives an empty list, which the fragment shows as
                // placeholders.
                if (it.isEmpty()) mutableAlbumsLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
                else {
                    profileRepository.getProfile(realm, isPublicProfile) { profile ->
                        if (profile == null) {
                            // No profile gives an empty list, the same as having no albums.
                            mutableAlbumsLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
                        } else {
                            val activeAlbums = mutableListOf<AlbumModel>().also {
                                // Albums are collected in profile id order and flagged active by
                                // mutating the shared objects; unlisted albums keep their flag,
                                // and an id listed twice adds its album twice.
                                profile.albumIds.forEach { id ->
                                    it.addAll(
                                            albums.filter { item ->
                                                if (item.id == id) {
                                                    item.isActive = true
                                                    true
                                                } else {
                                                    false
                                                }
                                            }
                                    )
                                }
                            }.sortedBy { i -> i.order }

                            // Example: albumIds [b, a] with a.order 2, b.order 1 and c.order 0
                            // collects [b, a] and posts it sorted as [b, a], leaving c out.
                            mutableAlbumsLiveData.postValue(
                                    SingleEvent(Outcome.success(activeAlbums)))
                        }
                    }
                }
            }
        }
    }

}
