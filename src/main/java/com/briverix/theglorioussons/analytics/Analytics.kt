/*
 * Declares the live chat events the app can report.
 */
package com.briverix.theglorioussons.analytics

interface Analytics {
    fun logLiveChatSendMessageEvent()
    fun logLiveChatLeftEvent()
    fun logLiveChatJoinedEvent()
}
