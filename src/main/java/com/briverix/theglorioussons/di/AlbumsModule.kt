/*
 * Registers one shared AlbumsRepository in Koin, created on first use from a FirebaseAlbumsManager
 * and an AlbumRealmService that Koin must also supply.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.local.service.AlbumRealmService
import com.briverix.theglorioussons.data.remote.FirebaseAlbumsManager
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class AlbumsModule : AppModule() {
    val albumsModule = module {
        single { AlbumsRepository(get<FirebaseAlbumsManager>(), get<AlbumRealmService>()) }
    }
}
