/*
 * Reads the live-event settings from Firestore and passes at most one LiveEventModel to the
 * callback. The caller's flag chooses between the beta collection and the regular collection. Only
 * the first document of the result is used. The callback gets null on a failed read, a null or
 * empty snapshot, null document data, or a missing or wrongly typed required field. The
 * last-update timestamp is optional and is formatted with getFormattedDate when present.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.LiveEventModel
import com.briverix.theglorioussons.util.getFormattedDate
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

@Suppress("UNCHECKED_CAST")
class FirebaseLiveEventManager {
    fun fetchLiveEvents(isBetaUser: Boolean, onResult: (LiveEventModel?) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        // true reads beta_live_event and false reads live_event; the rest of the path is the same
        // for both.
        val collectionName = if (isBetaUser) BETA_LIVE_EVENT_COLLECTION else LIVE_EVENT_COLLECTION

        db.collection(collectionName)
            .get()
            .addOnSuccessListener { result: QuerySnapshot? ->
                result?.let {
                    // This check must come before the index below, because documents[0] on an
                    // empty result would throw.
                    if (result.isEmpty) {
                        onResult(null)
                    } else {
                        // The query sets no orderBy, so the code does not pick which document
                        // counts as first.
                        val firstDocument = result.documents[0]
                        val data = firstDocument.data
                        data?.let {
                            // Returns early on a missing channel ID; a channel ID of another type
                            // passes here but fails the as? cast and the null check below.
                            if (it[CHANNEL_ID] == null) {
                                onResult(null) // Channel ID not found
                            } else {
                                val name = it[NAME] as? String
                                val channelID = it[CHANNEL_ID] as? String
                                // Firestore returns whole numbers as Long, so a tier stored as a
                                // floating-point value fails this cast and the result is null.
                                val priceTier = it[PRICE_TIER] as? Long
                                val chatChannelId = it[CHAT_CHANNEL_ID] as? String
                                val isLiveChatOnly = it[IS_LIVE_CHAT_ONLY] as? Boolean
                                // lastupdate is not part of the required-field check, so a missing
                                // or non-Timestamp value only leaves the date null.
                                val lastupdate = (it[LAST_UPDATE] as? Timestamp)?.toDate()

                                // For example, a document with all five fields but isLiveChatOnly
                                // stored as the string "true" fails the Boolean cast and gives
                                // null.
                                if (name != null && channelID != null && priceTier != null && chatChannelId != null && isLiveChatOnly != null) {
                                    onResult(
                                        LiveEventModel(
                                            name,
                                            "",
                                            lastupdate?.let { date -> date.getFormattedDate() },
                                            channelID,
                                            priceTier,
                                            chatChannelId,
                                            isLiveChatOnly,
                                        )
                                    )
                                } else {
                                    onResult(null)
                                }
                            }
                        } ?: run {
                            onResult(null) // Document data is null
                        }
                    }
                } ?: onResult(null)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    companion object {
        /**
         * Used only when isBetaUser is true.
         */
        private const val BETA_LIVE_EVENT_COLLECTION = "beta_live_event"
        private const val LIVE_EVENT_COLLECTION = "live_event"
        private const val NAME = "name"
        private const val CHANNEL_ID = "channelID"
        private const val PRICE_TIER = "priceTier"
        private const val CHAT_CHANNEL_ID = "chatChannelId"
        private const val IS_LIVE_CHAT_ONLY = "isLiveChatOnly"
        private const val LAST_UPDATE = "lastupdate"
    }

}
