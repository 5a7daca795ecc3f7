/*
 * Registers one shared ConcertsRepository in Koin, created on first use from a
 * FirebaseConcertsManager and a ConcertRealmService that Koin must also supply.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.local.service.ConcertRealmService
import com.briverix.theglorioussons.data.remote.FirebaseConcertsManager
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class ConcertsModule : AppModule() {
    val concertsModule = module {
        single { ConcertsRepository(get<FirebaseConcertsManager>(), get<ConcertRealmService>()) }
    }
}
