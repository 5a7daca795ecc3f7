/*
 * Loads every album plus the user's private profile, marks as active the albums whose ids the
 * profile lists, and posts them sorted by order. The set activeAlbums is shared state: getAlbums
 * fills it from the profile, getAlbumById toggles single ids in it, and updateProfile writes it
 * back as the profile's albumIds. For the saved list to match what the user sees, getAlbums should
 * run before any toggling or saving. updateProfileLiveData is true while a save is in progress and
 * false once the repository's update callback fires.
 */
package com.briverix.theglorioussons.ui.main.collection.selection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class AlbumSelectionViewModel(
    private val albumsRepository: AlbumsRepository,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    private val _albumsLiveData = MutableLiveData<SingleEvent<Outcome<List<AlbumModel>>>>()
    private val _albumLiveData = MutableLiveData<AlbumModel>()
    private val _updateProfileLiveData = MutableLiveData<Boolean>()

    /**
     * Ids of the albums currently selected. It starts empty and is never cleared here, so calling
     * getAlbums again only adds ids. Being a LinkedHashSet, it keeps insertion order when turned
     * into a list.
     */
    private val activeAlbums: MutableSet<String> = mutableSetOf()

    val albumsLiveData: LiveData<SingleEvent<Outcome<List<AlbumModel>>>>
        get() = _albumsLiveData

    val albumLiveData: LiveData<AlbumModel>
        get() = _albumLiveData

    val updateProfileLiveData: LiveData<Boolean>
        get() = _updateProfileLiveData

    val areAlbumsSynchronizedLiveData: LiveData<Boolean>
        get() = albumsRepository.getAreAlbumsSynchronizedLiveData()

    override fun onCleared() {
        super.onCleared()
        realm.close()
    }

    /**
     * Your album selection from album preferences
     */
    fun getAlbums() {
        // Loading is posted first. If the repository returns no albums, nothing else is posted
        // afterwards.
        _albumsLiveData.postValue(SingleEvent(Outcome.loading(true)))

        // Get all albums
        albumsRepository.getAlbums(realm) { albums ->
            if (albums.isNullOrEmpty())
                return@getAlbums

            // Get user profile with current album collection
            profileRepository.getProfile(realm, isPublicProfile = false) { profile ->
                if (profile == null) {
                    // With no profile, an empty list is posted instead of the albums, so nothing
                    // is shown as selected.
                    _albumsLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
                    return@getProfile
                }

                // Create a current collection with all the albums and select what ones are in your user profile
                val albumsList = mutableListOf<AlbumModel>()

                // For each profile id, every album is scanned. For example, with albumIds [b] and
                // albums a, b, only b becomes active and the set becomes {b}. Profile ids that
                // match no album are skipped.
                profile.albumIds.forEach { albumId ->
                    for (album in albums) {
                        if (album.id == albumId) {
                            album.isActive = true
                            activeAlbums.add(album.id!!)
                        }
                    }
                }

                albumsList.addAll(albums)

                // sortedBy is stable, so albums with equal order keep the order the repository
                // gave them.
                val sortedAlbumList = albumsList.sortedBy { it.order }

                _albumsLiveData.postValue(SingleEvent(Outcome.success(sortedAlbumList)))
            }
        }
    }

    fun updateProfile() {
        // True marks a save in progress; false is posted only after the update callback. If no
        // profile is found, false is never posted.
        _updateProfileLiveData.postValue(true)

        profileRepository.getProfile(realm, isPublicProfile = false) { model ->
            model?.let {
                // The profile's whole album list is replaced by the selection set, in insertion
                // order.
                it.albumIds = activeAlbums.toList()

                profileRepository.updateUserAccount(realm, it) {
                    _updateProfileLiveData.postValue(false)
                }
            }
        }
    }

    fun getAlbumById(id: String?) {
        albumsRepository.getAlbumById(realm, id) {
            // Toggles the id: if {b} is selected and id is b, the set becomes empty and the album
            // becomes inactive; if id is c, the set becomes {b, c}.
            if (activeAlbums.contains(id)) {
                activeAlbums.remove(id)
                it.isActive = false
            } else {
                // A null id that is not already in the set throws here.
                activeAlbums.add(id!!)
                it.isActive = true
            }

            _albumLiveData.postValue(it)
        }
    }
}
