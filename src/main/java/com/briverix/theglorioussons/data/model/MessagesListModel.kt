/*
 * A batch of messages plus a flag saying whether they are the last ones.
 */
package com.briverix.theglorioussons.data.model

data class MessagesListModel(
    val areLastMessages: Boolean,
    val messages: List<Message>
)
