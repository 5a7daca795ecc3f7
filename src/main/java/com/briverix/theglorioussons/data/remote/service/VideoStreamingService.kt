/*
 * Retrofit interface fetching one channel by its numeric id and returning the raw Response for
 * status and body checks.
 */
package com.briverix.theglorioussons.data.remote.service

import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelResponse

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface VideoStreamingService {

    /**
     * For channelId 42 the request path becomes channels/42.
     */
    @GET("channels/{channelId}")
    suspend fun getVideoStreamingChannelDetails(
        @Path("channelId") channelId: Int
    ): Response<VideoStreamingChannelResponse>
}
