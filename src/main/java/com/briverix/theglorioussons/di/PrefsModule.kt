package com.briverix.theglorioussons.di

import android.content.Context
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import javax.inject.Singleton
import org.koin.dsl.module

/**
 * Dependency injection module for Preferences-related components.
 *
 * This class provides bindings for ChatUnconsumedMessagesPref and
 * TikiUserPref. It extends [AppModule] and is annotated as a Singleton.
 *
 * It uses Koin's module DSL ([module]) to declare how dependencies
 * should be created and injected.
 */
@Singleton
class PrefsModule(): AppModule() {

    /**
     * A [Module] that binds ChatUnconsumedMessagesPref and TikiUserPref
     * as single instances, both built from the [Context].
     */
    val prefsModule = module {
        // One instance each, so every consumer sees the same pref object. get<Context>() fails
        // unless a Context is registered with Koin.
        single { ChatUnconsumedMessagesPref(get<Context>()) }
        single { TikiUserPref(get<Context>()) }
    }
}
