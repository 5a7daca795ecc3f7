/*
 * Holds the hls string from a channel's sources object; null when omitted.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class VideoStreamingSource(
    @SerializedName("hls")
    var hls: String?
)
