/*
 * Immutable value pairing a nullable event name with a beta-user flag, compared by both fields.
 */
package com.briverix.theglorioussons.ui.main

data class LiveEventChatOnlyModel(
    val eventName: String?,
    val isBetaUser: Boolean
)
