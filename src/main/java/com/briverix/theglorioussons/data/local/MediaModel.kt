/*
 * Holds one media entry's fields, including its playlist items and its width and height. When they
 * are not passed, videoUrl starts null and hasParsedUrl starts false.
 */
package com.briverix.theglorioussons.data.local

import com.briverix.theglorioussons.data.model.PlaylistItemModel

data class MediaModel(
        var id: String?,
        var date: String?,
        var photoUrl: String?,
        var playlist: List<PlaylistItemModel>?,
        var text: String?,
        var title: String?,
        var type: String?,
        var width: Long?,
        var height: Long?,
        var videoUrl: String? = null,
        var hasParsedUrl: Boolean = false)
