package com.briverix.theglorioussons.di

/**
 * Base of the classes that each hold one Koin module of a feature; [AppModulesProvider] hands
 * their modules to Koin.
 */
abstract class AppModule
