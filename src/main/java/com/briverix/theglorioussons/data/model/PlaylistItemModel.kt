/*
 * A playlist entry whose fields, including isVideo, are all mutable and nullable.
 */
package com.briverix.theglorioussons.data.model

import androidx.annotation.Keep

@Keep
data class PlaylistItemModel(
    var id: String?,
    var title: String?,
    var subtitle: String?,
    var url: String?,
    var isVideo: Boolean?
)
