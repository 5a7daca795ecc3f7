/*
 * Backs a live-event chat screen. It listens to a repository for chat messages, collects them in a
 * local list and publishes that list through LiveData. It sends new messages stamped with the
 * signed-in user's profile fields and passes message reports to a separate repository.
 * onViewCreated loads the profile and starts the listener before sending is useful; onDestroy
 * clears the collected list and removes the listener.
 */
package com.briverix.theglorioussons.ui.main.live

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.analytics.Analytics
import com.briverix.theglorioussons.data.LiveChatMessagesRepository
import com.briverix.theglorioussons.data.MessagesReportsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.model.MessagesListModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.google.firebase.auth.FirebaseAuth

class LiveEventChatViewModel(
    private val profileRepository: ProfileRepository,
    private val messagesReportsRepository: MessagesReportsRepository,
    private val liveChatMessagesRepository: LiveChatMessagesRepository,
    private val analytics: Analytics
) : BaseViewModel() {
    /**
     * Read once at construction; if no user is signed in this stays null and onSendMessageClicked
     * silently does nothing.
     */
    private val currentUserId = FirebaseAuth.getInstance().uid
    private val messagesList = mutableListOf<FirebaseMessageModel>()
    /**
     * Overwritten by the profile callback, where it may become null, which then blocks sending;
     * until that callback runs, these initial values are what a sent message carries.
     */
    private var username: String? = ""
    private var photo: String? = ""
    private var isVerified: Boolean? = false

    private val mutableMessagesListLiveData = MutableLiveData<MessagesListModel>()
    val messagesListLiveData: LiveData<MessagesListModel>
        get() = mutableMessagesListLiveData

    private val mutableMessageSentLiveData = MutableLiveData<Boolean>()
    val messageSentLiveData: LiveData<Boolean>
        get() = mutableMessageSentLiveData

    fun onViewCreated(
        isBetaUser: Boolean?
    ) {
        analytics.logLiveChatJoinedEvent()
        setUserInfo()
        // A null flag is treated as false before the listener is attached.
        liveChatMessagesRepository.setIsBetaUser(isBetaUser ?: false)
        liveChatMessagesRepository.addSnapshotListener(
            onSuccess = {firebaseMessages ->
                Log.i(LiveEventChatViewModel::class.java.simpleName,
                    "onViewCreated() snapshot " +
                            "listener retrieved ${firebaseMessages.size} firebase messages."
                )
                messagesList.addAll(
                    firebaseMessages.sortedBy { firebaseMessage ->
                        firebaseMessage.timestamp
                    }
                )
                mutableMessagesListLiveData.postValue(MessagesListModel(
                    true, messagesList
                ))
            },
            onFailure = { exception ->
                Log.e(LiveEventChatViewModel::class.java.simpleName,
                    "onViewCreated() snapshot listener exception = $exception."
                )
            }
        )
    }

    fun onDestroy() {
        analytics.logLiveChatLeftEvent()
        // Clearing here means a later onViewCreated starts from an empty list instead of
        // re-appending onto old messages.
        messagesList.clear()
        onCloseLiveChat()
    }

    fun onSendMessageClicked(message: String) {
        val uid = currentUserId
        // Copied into locals so the null check can smart-cast the mutable properties.
        val username = username
        if (uid != null && username != null) {
            // The timestamp is in whole seconds, e.g. 1700000000123 ms becomes 1700000000. A
            // failed send only logs and never posts to messageSentLiveData.
            liveChatMessagesRepository.addLiveChatMessage(
                firebaseMessageModel = FirebaseMessageModel(
                    id = null,
                    author = uid,
                    isVerified = isVerified ?: false,
                    body = message,
                    photo = photo,
                    username = username,
                    timestamp = System.currentTimeMillis() / 1000
                ),
                onSuccess = {
                    analytics.logLiveChatSendMessageEvent()
                    Log.i(LiveEventChatViewModel::class.java.simpleName,
                        "onSendMessageClicked() success."
                    )
                    mutableMessageSentLiveData.postValue(true)
                },
                onFailure = { exception ->
                    Log.e(LiveEventChatViewModel::class.java.simpleName,
                        "onSendMessageClicked() failed to send " +
                                "message with error info = ${exception}"
                    )
                }
            )
        }
    }

    private fun onCloseLiveChat() {
        liveChatMessagesRepository.removeSnapshotListener()
    }

    /**
     * Both outcomes are ignored, so the UI gets no signal about the report.
     */
    fun onReportMessageClicked(firebaseMessageModel: FirebaseMessageModel) {
        messagesReportsRepository.reportMessage(
            message = firebaseMessageModel,
            onSuccess = {
                // Do nothing.
            },
            onFailure = {
                // Do nothing.
            }
        )
    }

    private fun setUserInfo() {
        // Fields are set from whatever profile the callback returns; a null profile makes username
        // null, which disables sending.
        profileRepository.getProfile { profile: ProfileModel? ->
            username = profile?.username
            photo = profile?.photoPath
            isVerified = profile?.verified
        }
    }
}
