/*
 * An event record; the name, date and mutable url may be null, but no other field may.
 */
package com.briverix.theglorioussons.data.model

data class LiveEventModel(
    val eventName: String?,
    var eventUrl: String?,
    val eventDate: String?,
    val eventId: String,
    val priceTier: Long,
    val chatChannelId: String,
    val isLiveChatOnly: Boolean
)
