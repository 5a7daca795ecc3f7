package com.briverix.theglorioussons.di

import android.content.Context
import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.data.remote.service.VideoStreamingServiceHandler
import com.briverix.theglorioussons.util.networking.ResponseHandler
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class VideoStreamingModule : AppModule()  {


    val videoStreamingModule = module {
        // Declaration order does not matter: Koin builds each single lazily, so the repository may
        // come before its handler.
        single { VideoStreamingRepository(get<VideoStreamingServiceHandler>()) }
        single { VideoStreamingServiceHandler(get<ResponseHandler>()) }
        // Context must already be registered with Koin.
        single { ResponseHandler(get<Context>()) }
    }
}
