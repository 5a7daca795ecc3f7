/*
 * Declares a Koin module that supplies one shared instance of each of seven Realm service classes,
 * each made with a no-argument constructor, so every consumer such as ProfileRepository receives
 * the same object.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.local.service.AlbumRealmService
import com.briverix.theglorioussons.data.local.service.BadgeRealmService
import com.briverix.theglorioussons.data.local.service.ConcertRealmService
import com.briverix.theglorioussons.data.local.service.MediaRealmService
import com.briverix.theglorioussons.data.local.service.MerchRealmService
import com.briverix.theglorioussons.data.local.service.ProfileRealmService
import com.briverix.theglorioussons.data.local.service.RewardRealmService
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class RealmModule : AppModule() {
    val realmModule = module {
        // single builds each instance on first lookup and reuses it afterwards.
        single { ProfileRealmService() }
        single { MediaRealmService() }
        single { BadgeRealmService() }
        single { RewardRealmService() }
        single { ConcertRealmService() }
        single { AlbumRealmService() }
        single { MerchRealmService() }
    }
}
