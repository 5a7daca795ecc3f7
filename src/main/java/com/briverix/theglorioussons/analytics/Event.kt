/*
 * Event name strings that AnalyticsImpl passes to Firebase.
 */
package com.briverix.theglorioussons.analytics

object Event {
    const val LIVE_CHAT_JOINED = "live_chat_joined"
    const val LIVE_CHAT_LEFT = "live_chat_left"
    const val LIVE_CHAT_SEND_MESSAGE = "live_chat_send_message"
}
