/*
 * Mutable media record whose nullable fields have no defaults, so callers must pass each one; only
 * videoUrl and hasParsedUrl can be left out.
 */
package com.briverix.theglorioussons.data.remote.response

data class MediaResponse(
    var id: String?,
    var date: String?,
    var photoUrl: String?,
    var playlist: List<HashMap<String, Any>>?,
    var text: String?,
    var title: String?,
    var type: String?,
    var width: Long?,
    var height: Long?,
    var videoUrl: String? = null,
    var hasParsedUrl: Boolean = false
)
