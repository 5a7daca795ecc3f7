package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.local.service.MerchRealmService
import com.briverix.theglorioussons.data.remote.FirebaseMerchManager
import javax.inject.Singleton
import org.koin.dsl.module

/**
 * Dependency injection module for Merchandise-related components.
 *
 * This class provides the binding for the MerchandiseRepository,
 * built from FirebaseMerchManager and MerchRealmService. It extends
 * [AppModule] and is annotated as a Singleton.
 *
 * It uses Koin's module DSL ([module]) to declare how dependencies
 * should be created and injected.
 */
@Singleton
class MerchandiseModule:AppModule() {

    /**
     * A [Module] that binds MerchandiseRepository as a single instance.
     */
    val merchandiseModule = module {
        // Built once, on first request, then shared. FirebaseMerchManager and MerchRealmService
        // must be declared in another loaded module, or resolving the repository throws.
        single { MerchandiseRepository(get<FirebaseMerchManager>(), get<MerchRealmService>()) }
    }
}
