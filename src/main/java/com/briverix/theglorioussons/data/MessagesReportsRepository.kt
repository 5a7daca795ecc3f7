/*
 * Passes a message report to the Firebase reports manager along with its success and failure
 * callbacks; onSuccess does nothing by default.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.Message
import com.briverix.theglorioussons.data.remote.FirebaseMessagesReportsManager

class MessagesReportsRepository(
    private val firebaseMessagesReportsManager: FirebaseMessagesReportsManager
) {
    fun reportMessage(message: Message, onSuccess: () -> Unit = {}, onFailure: (Exception) -> Unit) {
        firebaseMessagesReportsManager.reportMessage(message, onSuccess, onFailure)
    }
}
