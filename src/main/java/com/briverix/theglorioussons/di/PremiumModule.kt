/*
 * Declares a Koin module holding one shared PremiumRepository, built from a FirebasePremiumManager
 * resolved from the Koin graph.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.PremiumRepository
import com.briverix.theglorioussons.data.remote.FirebasePremiumManager
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class PremiumModule : AppModule() {
    val premiumModule = module {
        single { PremiumRepository(get<FirebasePremiumManager>()) }
    }
}
