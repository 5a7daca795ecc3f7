/*
 * Realm-persisted media record keyed by id. It holds optional text, image and video URLs,
 * pixel-free width and height numbers, and an embedded list of playlist items. The full
 * constructor copies the caller's playlist into a new RealmList, so the stored field is never null
 * after that constructor runs.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class MediaRealm: RealmObject {

    @PrimaryKey
    var id: String? = null
    var date: String? = null
    var photoUrl: String? = null
    var playlist: RealmList<PlaylistItemRealm>? = null
    var text: String? = null
    var title: String? = null
    var type: String? = null
    var width: Long? = null
    var height: Long? = null
    var videoUrl: String? = null
    /**
     * Defaults to false, both on new rows and when the caller omits it.
     */
    var hasParsedUrl: Boolean = false

    constructor()

    constructor(
        id: String,
        date: String,
        photoUrl: String? = null,
        playlist: List<PlaylistItemRealm>?,
        text: String? = null,
        title: String? = null,
        type: String? = null,
        width: Long? = null,
        height: Long? = null,
        videoUrl: String? = null,
        hasParsedUrl: Boolean = false
    ) {
        this.id = id
        this.date = date
        this.photoUrl = photoUrl
        // A fresh RealmList is always created. A null argument leaves it empty, while a list of
        // three items yields a RealmList holding those three items in the same order.
        this.playlist = RealmList<PlaylistItemRealm>().also { list ->
            playlist?.let {
                list.addAll(playlist)
            }
        }
        this.text = text
        this.title = title
        this.type = type
        this.width = width
        this.height = height
        this.videoUrl = videoUrl
        this.hasParsedUrl = hasParsedUrl
    }
}
