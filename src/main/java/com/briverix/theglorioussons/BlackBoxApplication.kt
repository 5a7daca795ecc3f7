/*
 * Sets up process-wide services when the app process starts: Realm gets its default configuration,
 * Koin dependency injection starts with modules gathered from an AppModulesProvider, and then
 * RevenueCat Purchases is configured. The steps run in the order onCreate calls them.
 */
package com.briverix.theglorioussons

import android.app.Application
import android.content.Context
import com.briverix.theglorioussons.data.local.BBRealmConfiguration
import com.briverix.theglorioussons.di.AppModulesProvider
import com.revenuecat.purchases.Purchases
import io.realm.Realm
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module

class BlackBoxApplication : Application() {

    private lateinit var appModulesProvider: AppModulesProvider

    override fun onCreate() {
        super.onCreate()
        // Assigned before startKoin runs, because getAppModules reads this lateinit field, and
        // reading it unassigned throws UninitializedPropertyAccessException.
        appModulesProvider = AppModulesProvider()

        // Realm needs init before a default configuration can be set, and both happen before Koin
        // starts, so later Realm.getDefaultInstance calls use BBRealmConfiguration.
        Realm.init(this)
        Realm.setDefaultConfiguration(BBRealmConfiguration.configuration)
        startKoin()
        Purchases.debugLogsEnabled = true
        Purchases.configure(this, "REVENUECAT_API_KEY")
    }

    /**
     * The lambda call resolves to Koin's top-level startKoin, not this parameterless member, so it
     * does not recurse; androidContext makes this Application the injectable Context.
     */
    private fun startKoin(): KoinApplication {
        return startKoin {
            androidContext(this@BlackBoxApplication)
            modules(getAppModules())
        }
    }

    /**
     * A module missing from this list leaves its definitions unresolvable at injection time.
     */
    private fun getAppModules(): List<Module> {
        val modules = arrayListOf<Module>()

        modules.add(appModulesProvider.getViewModelsModule())
        modules.add(appModulesProvider.getFirebaseModule())
        modules.add(appModulesProvider.getRealmModule())
        modules.add(appModulesProvider.getNetworkingModule())
        modules.add(appModulesProvider.getMediaModule())
        modules.add(appModulesProvider.getProfileModule())
        modules.add(appModulesProvider.getBadgesModule())
        modules.add(appModulesProvider.getRewardsModule())
        modules.add(appModulesProvider.getConcertsModule())
        modules.add(appModulesProvider.getAlbumsModule())
        modules.add(appModulesProvider.getMerchandiseModule())
        modules.add(appModulesProvider.getLiveEventModule())
        modules.add(appModulesProvider.getPremiumModule())
        modules.add(appModulesProvider.getMessagesReportsModule())
        modules.add(appModulesProvider.getMediaPlayerModule())
        modules.add(appModulesProvider.getChatModule())
        modules.add(appModulesProvider.getGsonModule())
        modules.add(appModulesProvider.getPrefsModule())
        modules.add(appModulesProvider.getVideoStreamingModule())
        modules.add(appModulesProvider.getLogoutModule())
        modules.add(appModulesProvider.getAnalyticsModule())

        return modules
    }

}
