/*
 * Passes live chat operations straight to FirebaseLiveChatManager and adds empty default
 * callbacks, so callers may leave out success or failure handling. setIsBetaUser initializes the
 * manager, and a snapshot listener added here is removed through removeSnapshotListener.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.remote.FirebaseLiveChatManager

class LiveChatMessagesRepository(private val firebaseLiveChatManager: FirebaseLiveChatManager) {

    fun setIsBetaUser(isBetaUser: Boolean) {
        firebaseLiveChatManager.init(isBetaUser)
    }

    fun addSnapshotListener(onSuccess: (List<FirebaseMessageModel>) -> Unit = {}, onFailure: (Exception) -> Unit = {}) {
        firebaseLiveChatManager.addSnapshotListener(onSuccess, onFailure)
    }

    fun removeSnapshotListener() {
        firebaseLiveChatManager.removeSnapshotListener()
    }

    fun addLiveChatMessage(firebaseMessageModel: FirebaseMessageModel, onSuccess: () -> Unit = {}, onFailure: (Exception) -> Unit = {}) {
        firebaseLiveChatManager.addLiveChatMessage(firebaseMessageModel, onSuccess, onFailure)
    }

    /**
     * Index and batch size are passed through unchanged, and the paging itself is left to the
     * manager.
     */
    fun fetchLiveChatMessages(index: Int, messagesBatchSize: Int, onSuccess: (List<FirebaseMessageModel>) -> Unit = {}, onFailure: (Exception) -> Unit = {}) {
        firebaseLiveChatManager.fetchLiveChatMessages(index, messagesBatchSize, onSuccess, onFailure)
    }
}
