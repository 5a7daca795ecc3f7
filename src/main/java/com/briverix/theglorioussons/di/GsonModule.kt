/*
 * Registers one shared GsonUtils instance in a Koin module so it can be injected.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.util.data.GsonUtils
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class GsonModule {
    val gsonModule = module {
        single { GsonUtils() }
    }
}
