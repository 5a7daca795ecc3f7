/*
 * Gson wrapper for the channel endpoint body; its channel object maps to the details model, or
 * null.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class VideoStreamingChannelResponse(
    @SerializedName("channel")
    var videoStreamingChannelDetails: VideoStreamingChannelDetails?
)
