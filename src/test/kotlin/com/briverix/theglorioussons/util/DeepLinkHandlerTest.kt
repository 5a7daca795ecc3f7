/*
 * Checks that DeepLinkHandler.checkIntentData calls exactly one navigation method for each of
 * seven lowercase keys. Null, differently cased, empty and unknown keys call nothing.
 */
package com.briverix.theglorioussons.util

import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import org.junit.Assert.assertEquals
import org.junit.Test

class DeepLinkHandlerTest {

    private val calls = mutableListOf<String>()
    /**
     * The fake records one name per navigation call, in call order.
     */
    private val handler = DeepLinkHandler(object : DeepLinkHandler.DeepLinkNavigation {
        override fun navigateToProfile() { calls += "profile" }
        override fun navigateToNews() { calls += "news" }
        override fun navigateToMedia() { calls += "media" }
        override fun navigateToShop() { calls += "shop" }
        override fun navigateToRewards() { calls += "rewards" }
        override fun navigateToPassport() { calls += "passport" }
        override fun navigateToLiveChat() { calls += "live" }
    })

    @Test
    fun eachLowercaseKeyRoutesToItsScreenAndNothingElseRoutes() {
        val keys = listOf("profile", "news", "media", "shop", "rewards", "passport", "live")
        keys.forEach { handler.checkIntentData(it) }
        listOf(null, "Profile", "LIVE", "", "chat").forEach { handler.checkIntentData(it) }
        // Equality with keys proves both the call order and that the second batch added no calls.
        assertEquals(keys, calls)
    }
}
