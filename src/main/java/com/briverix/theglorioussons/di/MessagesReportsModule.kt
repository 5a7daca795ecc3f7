package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MessagesReportsRepository
import com.briverix.theglorioussons.data.remote.FirebaseMessagesReportsManager
import javax.inject.Singleton
import org.koin.dsl.module

/**
 * Dependency injection module for Messages-related components.
 *
 * This class provides the binding for the MessagesReportsRepository,
 * built from FirebaseMessagesReportsManager. It extends [AppModule]
 * and is annotated as a Singleton.
 *
 * It uses Koin's module DSL ([module]) to declare how dependencies
 * should be created and injected.
 */
@Singleton
class MessagesReportsModule():AppModule() {

    /**
     * A [Module] that binds MessagesReportsRepository as a single instance.
     */
    val messagesReportsModule = module {
        // One shared repository instance, created lazily on first use.
        // FirebaseMessagesReportsManager must be declared in another loaded module, or resolution
        // fails when the repository is first requested.
        single { MessagesReportsRepository(get<FirebaseMessagesReportsManager>()) }
    }
}
