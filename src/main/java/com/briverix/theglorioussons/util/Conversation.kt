/*
 * Chat constants: message batch size, the channel extra key, and a newline-appending format.
 */
package com.briverix.theglorioussons.util

object Conversation {
    const val MESSAGES_BATCH_SIZE = 100

    const val CHANNEL_EXTRA = "CHANNEL_EXTRA"
    /**
     * Formatting "hi" with this pattern gives "hi\n".
     */
    const val NEW_LINE_MESSAGE = "%s\n"
}
