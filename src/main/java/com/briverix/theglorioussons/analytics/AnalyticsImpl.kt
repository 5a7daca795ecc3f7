/*
 * Reports live chat events to Firebase Analytics, each under a fixed name from Event with an empty
 * parameter Bundle.
 */
package com.briverix.theglorioussons.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsImpl(context: Context) : Analytics {
    /**
     * FirebaseAnalytics.getInstance returns one shared instance per process.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun logLiveChatJoinedEvent() {
        firebaseAnalytics.logEvent(Event.LIVE_CHAT_JOINED, Bundle())
    }

    override fun logLiveChatSendMessageEvent() {
        firebaseAnalytics.logEvent(Event.LIVE_CHAT_SEND_MESSAGE, Bundle())
    }

    override fun logLiveChatLeftEvent() {
        firebaseAnalytics.logEvent(Event.LIVE_CHAT_LEFT, Bundle())
    }
}
