/*
 * Turns the channel-details call into an ApiOutcome so callers never handle raw exceptions; the
 * service must be assigned first.
 */
package com.briverix.theglorioussons.data.remote.service

import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelResponse
import com.briverix.theglorioussons.util.networking.ApiOutcome
import com.briverix.theglorioussons.util.networking.ResponseHandler

import retrofit2.Response

class VideoStreamingServiceHandler(private val responseHandler: ResponseHandler) {

    /**
     * Set externally; until then calls return null.
     */
    lateinit var videoStreamingService: VideoStreamingService

    suspend fun getVideoStreamingChannelDetails(channelId: Int): ApiOutcome<Response<VideoStreamingChannelResponse>>? {
        // Checking initialization avoids an UninitializedPropertyAccessException.
        if (!::videoStreamingService.isInitialized) {
            return null
        }
        // Any exception from the call or its parsing goes to handleException instead of
        // propagating.
        return try {
            responseHandler.handleSuccess(videoStreamingService.getVideoStreamingChannelDetails(channelId))
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }

    }
}
