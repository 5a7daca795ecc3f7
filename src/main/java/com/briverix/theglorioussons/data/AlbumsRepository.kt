/*
 * Serves album lists from a local Realm store and fills that store with albums from the remote
 * source. Reads go through AlbumRealmService, and each stored AlbumRealm is copied field by field
 * into an AlbumModel before it reaches the caller's callback. syncAlbumData fetches the remote
 * list, converts the local list the same way, writes only remote albums not found locally, and
 * then raises the synchronization LiveData. The caller supplies the Realm for every call.
 */
package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.model.AlbumRealm
import com.briverix.theglorioussons.data.local.service.AlbumRealmService
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.remote.FirebaseAlbumsManager

import io.realm.Realm

class AlbumsRepository(private val firebaseManager: FirebaseAlbumsManager,
                       private val albumRealmService: AlbumRealmService) {

    private val areAlbumsSynchronized = MutableLiveData<Boolean>()

    /**
     * Returns null and skips the callback when the service gives no result; otherwise it invokes
     * the callback once and returns Unit.
     */
    fun getAlbums(realm: Realm, onResult: (albums: List<AlbumModel>) -> Unit): Unit? {
        val albumsRealm = albumRealmService.getAlbums(realm)

        return albumsRealm?.let { albums ->
            val albumsUiObjects = albums.map { albumRealmToUiModel(it) }
            onResult.invoke(albumsUiObjects)
        }
    }

    fun syncAlbumData(realm: Realm) {
        // A null remote list or a null local query ends the sync with no write and no change to
        // the flag.
        firebaseManager.fetchAlbums { firebaseAlbumList ->
            firebaseAlbumList?.let {
                val albumsRealm = albumRealmService.getAlbums(realm)

                albumsRealm?.let { albums ->
                    val realmAlbumList = albums.map { realmAlbum -> albumRealmToUiModel(realmAlbum) }
                    // Albums from Firebase that are not stored locally yet
                    val newAlbums = firebaseAlbumList.filter { !realmAlbumList.contains(it) }

                    // When nothing is new, no write happens and the flag is not set.
                    if (newAlbums.isNotEmpty()) {
                        val newAlbumsRealm = newAlbums.map { newAlbum -> albumModelToRealmModel(newAlbum) }
                        albumRealmService.addOrUpdateAlbums(realm, newAlbumsRealm) {
                            areAlbumsSynchronized.value = true
                        }
                    }
                }
            }
        }
    }

    fun getAlbumById(realm: Realm, albumId: String?, onResult: (album: AlbumModel) -> Unit) {
        albumId?.let { id ->
            albumRealmService.getAlbumById(realm, id)?.let { albumRealm ->
                onResult.invoke(albumRealmToUiModel(albumRealm))
            }
        }
    }

    fun getAreAlbumsSynchronizedLiveData() : LiveData<Boolean> {
        return areAlbumsSynchronized
    }

    private fun albumRealmToUiModel(albumRealm: AlbumRealm): AlbumModel {
        return with (albumRealm){
            AlbumModel(id, title, subtitle, order, image, isActive)
        }
    }

    private fun albumModelToRealmModel(albumModel: AlbumModel): AlbumRealm {
        return with (albumModel) {
            // Requires a non-null id; the other fields are copied unchanged.
            AlbumRealm(id!!, title, subtitle, order, image, isActive)
        }
    }
}
