/*
 * Gson model of one streaming channel: its id, access and live flags, and playback sources; every
 * field is nullable when the key is absent.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class VideoStreamingChannelDetails(
    @SerializedName("id")
    var id: String?,
    @SerializedName("has_access")
    var hasAccess: Boolean?,
    @SerializedName("live")
    var live: Boolean?,
    @SerializedName("sources")
    var videoStreamingSource: VideoStreamingSource?
)
