/*
 * Declares a Koin module that holds one shared instance of each of two repositories.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.LiveChatMessagesRepository
import com.briverix.theglorioussons.data.LiveEventRepository
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class LiveEventModule : AppModule() {
    val liveEventModule = module {
        single {
            // get() resolves this constructor argument by type from the loaded Koin modules, and
            // creation fails if none provides it.
            LiveEventRepository(get())
        }

        single {
            LiveChatMessagesRepository(get())
        }
    }
}
