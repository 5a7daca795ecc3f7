/*
 * Registers one shared BadgesRepository in Koin, created on first use from a FirebaseBadgesManager
 * and a BadgeRealmService that Koin must also supply.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.BadgesRepository
import com.briverix.theglorioussons.data.local.service.BadgeRealmService
import com.briverix.theglorioussons.data.remote.FirebaseBadgesManager
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class BadgesModule : AppModule() {
    val badgesModule = module {
        single { BadgesRepository(get<FirebaseBadgesManager>(), get<BadgeRealmService>()) }
    }
}
