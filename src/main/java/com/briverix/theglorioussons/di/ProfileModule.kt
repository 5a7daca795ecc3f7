/*
 * Declares a Koin module with two shared instances: a ProfileRepository assembled from two
 * Firebase managers plus the local Realm profile service, and an ImageLoaderUtil built on the
 * app's content resolver.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.local.service.ProfileRealmService
import com.briverix.theglorioussons.data.remote.FirebaseProfileManager
import com.briverix.theglorioussons.data.remote.FirebaseQRCodesManager
import com.briverix.theglorioussons.util.ImageLoaderUtil
import javax.inject.Singleton
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

@Singleton
class ProfileModule : AppModule() {

    val profileModule = module {
        single {
            ProfileRepository(
                get<FirebaseProfileManager>(),
                get<FirebaseQRCodesManager>(),
                get<ProfileRealmService>()
            )
        }

        single {
            // androidContext() resolves only when Koin was started with an Android context, so
            // this definition fails otherwise.
            ImageLoaderUtil(androidContext().contentResolver)
        }
    }
}
