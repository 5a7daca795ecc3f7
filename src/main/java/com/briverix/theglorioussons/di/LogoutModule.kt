/*
 * Registers one shared LogoutUtils, whose five constructor arguments Koin resolves by type from
 * the loaded modules.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.util.LogoutUtils
import javax.inject.Singleton
import org.koin.dsl.module

@Singleton
class LogoutModule : AppModule() {
    val logoutModule = module {
        single { LogoutUtils(get(), get(), get(), get(), get()) }
    }
}
