/*
 * Fetches a channel's streaming details and turns the network outcome into either a result or a
 * failure callback. On the first call it builds the streaming service from the channel id and auth
 * key and gives it to the handler. Later calls reuse that service even if the id or key differ.
 * The handler's request runs on Dispatchers.IO and is awaited, and the response is then unwrapped.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelDetails
import com.briverix.theglorioussons.data.remote.service.VideoStreamingService
import com.briverix.theglorioussons.data.remote.service.VideoStreamingServiceHandler
import com.briverix.theglorioussons.di.VideoStreamingModule
import com.briverix.theglorioussons.util.networking.ApiOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

class VideoStreamingRepository(
    private val videoStreamingServiceHandler: VideoStreamingServiceHandler
) {

    /**
     * Stays unset until initVideoStreamingServiceIfNeeded runs.
     */
    private lateinit var videoStreamingService: VideoStreamingService

    /**
     * Parent scope for the async request; the request body itself switches to Dispatchers.IO.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    suspend fun getVideoStreamingChannelDetails(
        channelId: Int,
        authKey: String,
        onFailure: (Int?, String?) -> Unit
    ): VideoStreamingChannelDetails? {
        // Must run before the request so the handler already holds a service to call.
        initVideoStreamingServiceIfNeeded(channelId, authKey)
        val response = getVideoStreamingChannelDetailsAsync(channelId = channelId).await()
        var videoStreamingChannelDetails: VideoStreamingChannelDetails? = null
        when (response) {
            is ApiOutcome.Success -> {
                // A successful status with a null body is reported through onFailure along with
                // its HTTP code and message.
                if (response.data.isSuccessful && response.data.body() != null) {
                    videoStreamingChannelDetails =
                        response.data.body()!!.videoStreamingChannelDetails
                } else {
                    onFailure(response.data.code(), response.data.message())
                }
            }

            is ApiOutcome.Failure -> {
                onFailure(response.errorCode, response.errorMessage)
            }
        }
        // Null whenever onFailure was called.
        return videoStreamingChannelDetails
    }

    /*** Producing Content
     *
     * If the work is produced asynchronously, it’s a good practice to use async.
     * One way to do it is with Deferred<T>, which behaves in a async way because
     * the need of immediate results is not required.
     **/
    private fun getVideoStreamingChannelDetailsAsync(channelId: Int) =
        coroutineScope.async(Dispatchers.IO) {
            videoStreamingServiceHandler.getVideoStreamingChannelDetails(channelId)
        }

    private fun initVideoStreamingServiceIfNeeded(channelId: Int, authKey: String) {
        // The lateinit check means only the first call's channelId and authKey are used.
        if (!::videoStreamingService.isInitialized) {
            videoStreamingService = VideoStreamingModule.provideVideoStreamingService(
                channelId = channelId.toString(),
                authKey = authKey
            )
            // The handler gets this same instance, and getVideoStreamingChannelDetailsAsync relies
            // on it.
            videoStreamingServiceHandler.videoStreamingService = videoStreamingService
        }
    }
}
