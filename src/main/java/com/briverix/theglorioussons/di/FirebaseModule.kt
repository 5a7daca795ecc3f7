/*
 * Gathers twelve Firebase manager classes into one Koin module so that other code can obtain a
 * shared instance of each by its type. Each single block is lazy: a manager is constructed on its
 * first request, and every later request gets that same object for the life of the Koin container.
 * The definitions take effect only once firebaseModule is loaded into Koin.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.remote.FirebaseAlbumsManager
import com.briverix.theglorioussons.data.remote.FirebaseBadgesManager
import com.briverix.theglorioussons.data.remote.FirebaseConcertsManager
import com.briverix.theglorioussons.data.remote.FirebaseLiveChatManager
import com.briverix.theglorioussons.data.remote.FirebaseLiveEventManager
import com.briverix.theglorioussons.data.remote.FirebaseMediaManager
import com.briverix.theglorioussons.data.remote.FirebaseMerchManager
import com.briverix.theglorioussons.data.remote.FirebaseMessagesReportsManager
import com.briverix.theglorioussons.data.remote.FirebasePremiumManager
import com.briverix.theglorioussons.data.remote.FirebaseProfileManager
import com.briverix.theglorioussons.data.remote.FirebaseQRCodesManager
import com.briverix.theglorioussons.data.remote.FirebaseRewardsManager
import javax.inject.Singleton
import org.koin.core.module.Module
import org.koin.dsl.module

@Singleton
class FirebaseModule : AppModule() {

    // Koin module declaring every Firebase manager as a singleton
    val firebaseModule: Module = module {

        // Every manager here is built with an empty constructor call, so none of them receives
        // other Koin definitions through get().
        single { FirebaseProfileManager() }

        single { FirebaseMediaManager() }

        single { FirebaseBadgesManager() }

        single { FirebaseRewardsManager() }

        single { FirebaseConcertsManager() }

        single { FirebaseAlbumsManager() }

        single { FirebaseMerchManager() }

        single { FirebaseQRCodesManager() }

        single { FirebaseLiveEventManager() }

        single { FirebasePremiumManager() }

        single { FirebaseMessagesReportsManager() }

        single { FirebaseLiveChatManager() }
    }
}
