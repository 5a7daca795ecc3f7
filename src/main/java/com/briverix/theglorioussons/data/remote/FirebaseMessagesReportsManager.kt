/*
 * Saves a report about one chat message as a new document in the Firestore reports collection.
 * reportMessage maps each of the two supported Message kinds to the same five fields. A
 * TwilioMessageModel uses its own channel, while a FirebaseMessageModel uses a fixed live-chat
 * channel id. Each report also records the signed-in user's uid, and the result comes back through
 * onSuccess or onFailure.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.model.Message
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * Utility class to report messages within the two available chats in the app.
 */
class FirebaseMessagesReportsManager {

    companion object {
        const val REPORTS_COLLECTION = "reports"

        private const val CHANNEL_ID = "channelId"
        private const val LIVE_CHANNEL_ID = "live_chat"
        private const val MESSAGE_AUTHOR = "messageAuthor"
        private const val MESSAGE_ID = "messageId"
        private const val MESSAGE_TEXT = "messageText"
        private const val REPORTED_BY = "reportedBy"
    }


    /**
     * Reports a [Message] of any kind that has been identified as inappropriate to Firestore.
     */
    fun reportMessage(
        message: Message,
        onSuccess: () -> Unit = {},
        onFailure: (Exception) -> Unit = {}
    ) {

        val doc = FirebaseFirestore.getInstance().collection(REPORTS_COLLECTION).document()

        val msg = when(message) {
            is TwilioMessageModel -> {
                hashMapOf(
                    CHANNEL_ID to message.channel,
                    MESSAGE_AUTHOR to message.author,
                    MESSAGE_ID to message.sid,
                    MESSAGE_TEXT to message.message,
                    REPORTED_BY to FirebaseAuth.getInstance().uid,
                )
            }
            is FirebaseMessageModel -> {
                hashMapOf(
                    CHANNEL_ID to LIVE_CHANNEL_ID,
                    MESSAGE_AUTHOR to message.author,
                    MESSAGE_ID to message.id,
                    MESSAGE_TEXT to message.body,
                    REPORTED_BY to FirebaseAuth.getInstance().uid
                )
            }
            else -> null
        }

        // Any other Message subtype gives null here, so nothing is written and neither callback
        // runs.
        msg?.let { map ->
            doc.set(
                map,
                SetOptions.merge()
            ).addOnSuccessListener {
                onSuccess.invoke()
            }.addOnFailureListener {
                onFailure.invoke(it)
            }
        }

    }

}
