/*
 * Keeps a local Realm store of media in step with the remote source and turns stored records into
 * UI models. getMedia reads the stored records, converts them and returns them newest first.
 * syncMediaData fetches the remote list, merges it with the stored copies and writes it back, then
 * sets a LiveData flag that observers read through getIsMediaSynchronizedLiveData. updateMedia
 * goes the other way: it rebuilds a MediaResponse from a UI model so that both writes share one
 * conversion, mediaModelToRealmModel. Playlist entries pass between the remote and Realm forms as
 * string-keyed maps.
 */
package com.briverix.theglorioussons.data

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.data.local.model.MediaRealm
import com.briverix.theglorioussons.data.local.model.PlaylistItemRealm
import com.briverix.theglorioussons.data.local.service.MediaRealmService
import com.briverix.theglorioussons.data.model.PlaylistItemModel
import com.briverix.theglorioussons.data.remote.FirebaseMediaManager
import com.briverix.theglorioussons.data.remote.response.MediaResponse
import io.realm.Realm

class MediaRepository(
    private val firebaseManager: FirebaseMediaManager,
    private val mediaRealmService: MediaRealmService
) {
    /**
     * Has no value until the first sync reaches its write, and is only ever set to true.
     */
    private val isMediaSynchronizedLiveData = MutableLiveData<Boolean>()

    fun getMedia(realm: Realm, onResult: (List<MediaModel>) -> Unit) {
        // Stored records become MediaModel one by one; the two log lines fire only for playlists
        // of exactly two items.
        val media = mediaRealmService.getAllMedia(realm)?.map { media ->
            if (
                media.playlist !== null &&
                media.playlist!!.size == 2
            ){
                Log.d("PLAYLIST-Get Media", "${media.playlist?.get(0)?.title}")
                Log.d("PLAYLIST-Get Media", "${media.playlist?.get(1)?.title}")
            }
            mediaRealmToUiModel(media)
        }?.sortedByDescending { it.date }
        // If the service returns null, onResult is never called, while an empty store still
        // delivers an empty list.
        media?.let { onResult(it) }
    }

    fun syncMediaData(realm: Realm) {
        // Nothing is written if either the stored list or the fetched list is null; stored records
        // are turned into UI models first so they can be matched to fetched ones by id.
        firebaseManager.fetchMedia {

            mediaRealmService.getAllMedia(realm)
                ?.map { media ->
                    if (
                        media.playlist !== null &&
                        media.playlist!!.size == 2
                    ){
                        Log.d("PLAYLIST-Get Media sync", "${media.playlist?.get(0)?.title}")
                        Log.d("PLAYLIST-Get Media sync", "${media.playlist?.get(1)?.title}")
                    }
                    mediaRealmToUiModel(media)
                }
                ?.let { oldMedia ->
                    parseDate(it)
                        ?.map { newMedia ->
                            if (oldMedia.any { media -> media.id == newMedia.id }) {
                                // Keep the URLs that were already parsed for the stored copy
                                oldMedia.first { media -> media.id == newMedia.id }.let { media ->
                                    if (media.hasParsedUrl) {
                                        // A fetched item whose stored copy already has
                                        // hasParsedUrl set takes that copy's photoUrl and
                                        // videoUrl, so the write below keeps them instead of the
                                        // fetched values.
                                        newMedia.photoUrl = media.photoUrl
                                        newMedia.videoUrl = media.videoUrl
                                        newMedia.hasParsedUrl = true
                                    }

                                }
                                mediaModelToRealmModel(newMedia)
                            } else {
                                mediaModelToRealmModel(newMedia)
                            }
                        }?.let { newMedia ->
                        mediaRealmService.addOrUpdateMedia(realm, newMedia)
                        // Set right after addOrUpdateMedia returns, once for each sync that
                        // reaches the write.
                        isMediaSynchronizedLiveData.value = true
                    }
                }
        }
    }

    fun updateMedia(realm: Realm, model: MediaModel) {
        // Rebuilt as a MediaResponse so the shared conversion can be reused; each playlist item
        // becomes a map keyed title, subtitle, url and video, with null values dropped so a
        // missing subtitle reads back as null.
        val updatedMedia = MediaResponse(
            id = model.id,
            date = model.date,
            photoUrl = model.photoUrl,
            playlist = model.playlist?.map {
                hashMapOf(
                    "title" to it.title,
                    "subtitle" to it.subtitle,
                    "url" to it.url,
                    "video" to it.isVideo
                ).filterValues { it != null } as HashMap<String, Any>
            } ?: listOf(),
            text = model.text,
            title = model.title,
            type = model.type,
            width = model.width,
            height = model.height,
            videoUrl = model.videoUrl,
            hasParsedUrl = model.hasParsedUrl
        )
        mediaRealmService.addOrUpdateMedia(realm, mediaModelToRealmModel(updatedMedia))
    }

    fun deleteMedia(realm: Realm): Boolean {
        return mediaRealmService.deleteMedia(realm)
    }

    fun getIsMediaSynchronizedLiveData(): LiveData<Boolean> {
        return isMediaSynchronizedLiveData
    }

    /**
     * id and date must be non-null or the !! throws. Playlist item ids come from the media title
     * and position, so a title of Tour gives id_Tour_0 and id_Tour_1, and a null title gives
     * id_null_0.
     */
    private fun mediaModelToRealmModel(media: MediaResponse) = MediaRealm(
        id = media.id!!,
        date = media.date!!,
        photoUrl = media.photoUrl,
        playlist = (media.playlist?.mapIndexed { i, map ->
            playlistHashMapToRealmMap(map, "${media.title}_$i")
        } ?: listOf())
            .also { if (it.isNotEmpty() && it.size == 2) Log.d("PLAYLIST mediaModelToRealmModel", "${it[0].title}, ${it[1].title}") }
            .toList(),
        text = media.text,
        title = media.title,
        type = media.type,
        width = media.width,
        height = media.height,
        videoUrl = media.videoUrl,
        hasParsedUrl = media.hasParsedUrl
    )

    private fun mediaRealmToUiModel(media: MediaRealm) = MediaModel(
        id = media.id,
        date = media.date,
        photoUrl = media.photoUrl,
        playlist = media.playlist?.map {
            playlistMapRealmToHashMap(it)
        } ?: listOf(),
        text = media.text,
        title = media.title,
        type = media.type,
        width = media.width,
        height = media.height,
        videoUrl = media.videoUrl,
        hasParsedUrl = media.hasParsedUrl
    )

    private fun playlistMapRealmToHashMap(media: PlaylistItemRealm) = PlaylistItemModel(
        id = media.id,
        title = media.title,
        subtitle = media.subtitle,
        url = media.url,
        isVideo = media.isVideo

    ).also { Log.d("PLAYLIST playlistMapRealmToHashMap", media.title) }

    /**
     * title and url must be present as strings and video as a Boolean, or the cast throws; only
     * subtitle may be missing.
     */
    private fun playlistHashMapToRealmMap(media: HashMap<String, Any>, pos: String) = PlaylistItemRealm(
        id = "id_$pos",
        title = media["title"] as String,
        subtitle = media["subtitle"] as? String,
        url = media["url"] as String,
        isVideo = media["video"] as Boolean

    ).also { Log.d("PLAYLIST-FETCH", media["title"] as String) }

    private fun parseDate(mediaList: List<MediaResponse>?): List<MediaResponse>? {
        return mediaList
    }
}
