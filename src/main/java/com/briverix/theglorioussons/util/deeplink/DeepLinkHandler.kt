/*
 * Maps a deep-link string to a single navigation callback by comparing it with the lowercase names
 * of the DeepLinkKeys constants. The caller supplies a DeepLinkNavigation implementation, and each
 * recognized key triggers exactly one of its methods.
 */
package com.briverix.theglorioussons.util.deeplink

import java.util.Locale

class DeepLinkHandler(private val deepLinkNavigation: DeepLinkNavigation) {

    enum class DeepLinkKeys {
        PROFILE, NEWS, MEDIA, SHOP, REWARDS, PASSPORT, LIVE
    }

    fun checkIntentData(data: String?) {
        // Locale-independent so keys such as "live" match on every device locale
        val locale = Locale.ROOT
        // Comparison is exact and case-sensitive: "news" calls navigateToNews, while "News", null
        // or an unknown value matches no branch and nothing happens.
        when {
            data == DeepLinkKeys.PROFILE.name.toLowerCase(locale) -> deepLinkNavigation.navigateToProfile()
            data == DeepLinkKeys.NEWS.name.toLowerCase(locale) -> deepLinkNavigation.navigateToNews()
            data == DeepLinkKeys.MEDIA.name.toLowerCase(locale) -> deepLinkNavigation.navigateToMedia()
            data == DeepLinkKeys.SHOP.name.toLowerCase(locale) -> deepLinkNavigation.navigateToShop()
            data == DeepLinkKeys.REWARDS.name.toLowerCase(locale) -> deepLinkNavigation.navigateToRewards()
            data == DeepLinkKeys.PASSPORT.name.toLowerCase(locale) -> deepLinkNavigation.navigateToPassport()
            data == DeepLinkKeys.LIVE.name.toLowerCase(locale) -> deepLinkNavigation.navigateToLiveChat()
        }
    }

    interface DeepLinkNavigation {
        fun navigateToProfile()
        fun navigateToNews()
        fun navigateToMedia()
        fun navigateToShop()
        fun navigateToRewards()
        fun navigateToPassport()
        fun navigateToLiveChat()
    }

    companion object {
        /**
         * This class never reads this key itself. It is exposed for callers.
         */
        const val DEEP_LINK_EXTRA = "DEEP_LINK_EXTRA"
    }

}
