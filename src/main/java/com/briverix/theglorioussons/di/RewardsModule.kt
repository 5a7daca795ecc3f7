/*
 * Declares a Koin module that provides one shared RewardsRepository, built from two data sources
 * resolved from the container.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.local.service.RewardRealmService
import com.briverix.theglorioussons.data.remote.FirebaseRewardsManager
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class RewardsModule: AppModule() {
    val rewardsModule = module {
        // Both dependencies must be registered in a loaded Koin module, or resolving this
        // definition fails.
        single { RewardsRepository(get<FirebaseRewardsManager>(), get<RewardRealmService>()) }
    }
}
