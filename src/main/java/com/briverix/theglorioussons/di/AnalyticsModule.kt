/*
 * Registers one shared AnalyticsImpl under the Analytics type, so callers inject Analytics; it
 * needs a Context from Koin.
 */
package com.briverix.theglorioussons.di

import android.content.Context
import com.briverix.theglorioussons.analytics.Analytics
import com.briverix.theglorioussons.analytics.AnalyticsImpl
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class AnalyticsModule : AppModule() {
    val analyticsModule = module {
        single<Analytics> { AnalyticsImpl(get<Context>()) }
    }
}
