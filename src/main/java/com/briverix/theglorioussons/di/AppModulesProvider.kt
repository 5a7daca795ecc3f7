/*
 * Collects each feature's Koin module for the application to load. Every getter except
 * getChatModule builds a new holder and returns its module, so each call yields a separate Module
 * object. getChatModule reads the module from ChatModule itself and constructs nothing.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.remote.chat.ChatModule
import org.koin.core.module.Module

/**
 * Hands each feature's Koin module to [com.briverix.theglorioussons.BlackBoxApplication].
 */
class AppModulesProvider {

    /**
     * The holder is thrown away after the call; only the returned Module lives on, inside Koin
     * once it is loaded.
     */
    fun getViewModelsModule(): Module = ViewModelsModule().viewModelModule
    fun getFirebaseModule(): Module = FirebaseModule().firebaseModule
    fun getRealmModule(): Module = RealmModule().realmModule
    fun getNetworkingModule(): Module = NetworkingModule().networkingModule
    fun getMediaModule(): Module = MediaModule().mediaModule
    fun getProfileModule(): Module = ProfileModule().profileModule
    fun getBadgesModule(): Module = BadgesModule().badgesModule
    fun getRewardsModule(): Module = RewardsModule().rewardsModule
    fun getConcertsModule(): Module = ConcertsModule().concertsModule
    fun getAlbumsModule(): Module = AlbumsModule().albumsModule
    fun getMerchandiseModule(): Module = MerchandiseModule().merchandiseModule
    fun getLiveEventModule(): Module = LiveEventModule().liveEventModule
    fun getPremiumModule(): Module = PremiumModule().premiumModule
    fun getMessagesReportsModule(): Module = MessagesReportsModule().messagesReportsModule
    fun getMediaPlayerModule(): Module = MediaPlayerModule().mediaPlayerModule
    fun getChatModule(): Module = ChatModule.chatModule
    fun getGsonModule(): Module = GsonModule().gsonModule
    fun getPrefsModule(): Module = PrefsModule().prefsModule
    fun getVideoStreamingModule(): Module = VideoStreamingModule().videoStreamingModule
    fun getLogoutModule(): Module = LogoutModule().logoutModule
    fun getAnalyticsModule(): Module = AnalyticsModule().analyticsModule
}
