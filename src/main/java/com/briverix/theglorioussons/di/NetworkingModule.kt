package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.remote.chat.ChatModule
import com.briverix.theglorioussons.data.remote.service.TwilioAccessTokenService
import javax.inject.Singleton
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * Dependency injection module for Networking-related components.
 *
 * This class provides bindings for TwilioAccessTokenService and
 * Retrofit. It extends [AppModule] and is annotated as a Singleton.
 *
 * It uses Koin's module DSL ([module]) to declare how dependencies
 * should be created and injected.
 */
@Singleton
class NetworkingModule():AppModule() {

    /**
     * A [Module] that binds TwilioAccessTokenService (a new instance per
     * request) and Retrofit (a single instance).
     */
    val networkingModule = module {
        // Each request gets a new service, but all of them share the single Retrofit declared
        // below. Order is irrelevant because get() runs only when the factory is invoked.
        factory { ChatModule.provideTwilioAccessTokenService(get<Retrofit>()) }
        // Created once, so all services reuse one client.
        single { ChatModule.provideRetrofit() }
    }
}
