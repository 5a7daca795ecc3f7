package com.briverix.theglorioussons.ui.main

/**
 * Represents the controller for MainActivity.
 */
interface MainActivityController {
    /***
     * Methods to trigger UI changes within MainActivity
     */
    interface View {
        fun showNavigationBar()
        fun hideNavigationBar()
        fun showMediaPlayer()
        fun hideMediaPlayer()
        fun showMainToolbar()
        fun showDefaultToolbar()
        /**
         * Defaults to true; the hidden-player action passes true explicitly.
         */
        fun showLiveButton(shouldCheckIfLiveIsOngoing: Boolean = true)
        fun hideLiveButton()
        fun refreshNavigationBar()
    }

    /***
     * Methods to navigate to different screens in the app
     */
    interface Navigation {
        /**
         * isFromNotificationDeepLink defaults to false, so ordinary in-app calls can omit it.
         */
        fun navigateToShop(isFromNotificationDeepLink: Boolean = false)
        fun navigateToMedia()
        fun navigateToNews(isFromNotificationDeepLink: Boolean = false)
        fun navigateToChat(channelSid: String)
        fun navigateToRewards()
        fun navigateToProfile()
        fun navigateToEditProfile()
        fun navigateToPassbook()
    }
}
