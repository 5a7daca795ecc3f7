/*
 * Holds one chat message as an immutable value that can be used wherever a Message is expected;
 * only image and username may be omitted, and both default to null.
 */
package com.briverix.theglorioussons.data.model

data class TwilioMessageModel(
    val channel: String,
    val sid: String,
    val isMyMessage: Boolean,
    val message: String,
    val author: String,
    val date: String,
    val image: String? = null,
    val username: String? = null
) : Message()
