/*
 * Exposes one shared MediaPlayerController through Koin, and another loaded module must provide
 * its one constructor argument.
 */
package com.briverix.theglorioussons.di

import com.fenrera.mediaplayer.MediaPlayerController
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class MediaPlayerModule : AppModule() {
    val mediaPlayerModule = module {
        single {
            MediaPlayerController(get())
        }
    }
}
