/*
 * Declares a Koin module that wires the video-streaming repository to its service handler, and
 * that handler to a response handler built from the Android Context, each kept as one shared
 * instance. A companion factory builds the Retrofit service outside the module and takes the auth
 * key as an argument, so each call yields a new client bound to that key.
 */
package com.briverix.theglorioussons.di

import android.content.Context
import com.briverix.theglorioussons.BuildConfig
import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.data.remote.service.VideoStreamingService
import com.briverix.theglorioussons.data.remote.service.VideoStreamingServiceHandler
import com.briverix.theglorioussons.util.networking.ResponseHandler
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Singleton
class VideoStreamingModule : AppModule()  {


    /**
     * Koin resolves definitions lazily, so the repository can be listed before the handler it
     * needs.
     */
    val videoStreamingModule = module {
        single { VideoStreamingRepository(get<VideoStreamingServiceHandler>()) }
        single { VideoStreamingServiceHandler(get<ResponseHandler>()) }
        // Resolves only if a Context is registered in the Koin application.
        single { ResponseHandler(get<Context>()) }
    }

    companion object {
        /**
         * The video-streaming API for one user: every request carries the user's auth key from
         * tikiLogin (`api_auth_key`). The channel is chosen per request, in the path.
         */
        @Suppress("UNUSED_PARAMETER")
        fun provideVideoStreamingService(channelId: String, authKey: String): VideoStreamingService {
            // header() replaces any api_auth_key value already on the request rather than adding a
            // second one.
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("api_auth_key", authKey).build())
                }
                .build()
            // Retrofit's builder throws if the base URL does not end with a slash.
            return Retrofit.Builder()
                .baseUrl(BuildConfig.VIDEO_STREAMING_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(VideoStreamingService::class.java)
        }
    }
}
