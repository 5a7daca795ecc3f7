/*
 * Registers one shared MediaRepository, built on first request from two dependencies that Koin
 * resolves.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MediaRepository
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class MediaModule : AppModule() {
    val mediaModule = module {
        single {
            MediaRepository(get(), get())
        }
    }
}
