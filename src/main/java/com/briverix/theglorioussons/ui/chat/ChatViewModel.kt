/*
 * Turns the chat client's listener callbacks into LiveData for the chat screen and its fragments,
 * and keeps the sids of channels with unread messages. Channel events are wrapped in SingleEvent,
 * while synchronization and connection state are plain values. The unread set lives in memory:
 * setUnconsumedChannelsList merges the saved sids in, and getUnconsumedChannelsList publishes the
 * set. saveUnconsumedChannelsList writes the set back, so unread marks added since the last save
 * are not stored if that call is skipped.
 */
package com.briverix.theglorioussons.ui.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener

/**
 * Shared by the chat screen and its fragments: listens to the chat client's events while the
 * screen lives, and keeps the set of channels with unread messages.
 */
class ChatViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val chatUnconsumedMessagesPref: ChatUnconsumedMessagesPref
) : BaseViewModel(), ChatClientListener {

    /**
     * A channel that changed, and what changed in it.
     */
    data class ChannelUpdate(val channel: Channel, val reason: Channel.UpdateReason)

    /**
     * The set keeps insertion order, so a sid added twice appears once and the published list
     * follows the order in which sids were first added.
     */
    private val unconsumedChannelSids = mutableSetOf<String>()

    private val _channelBySidLiveData = MutableLiveData<Channel>()
    val channelBySidLiveData: LiveData<Channel> get() = _channelBySidLiveData

    private val _onClientSynchronizationChangedLiveData = MutableLiveData<Boolean>()
    val onClientSynchronizationChangedLiveData: LiveData<Boolean> get() = _onClientSynchronizationChangedLiveData

    private val _onChannelJoinedLiveData = MutableLiveData<SingleEvent<Channel>>()
    val onChannelJoinedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelJoinedLiveData

    private val _onChannelAddedLiveData = MutableLiveData<SingleEvent<Channel>>()
    val onChannelAddedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelAddedLiveData

    private val _onChannelUpdatedLiveData = MutableLiveData<SingleEvent<ChannelUpdate>>()
    val onChannelUpdatedLiveData: LiveData<SingleEvent<ChannelUpdate>> get() = _onChannelUpdatedLiveData

    private val _onChannelDeletedLiveData = MutableLiveData<SingleEvent<Channel>>()
    val onChannelDeletedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelDeletedLiveData

    private val _onChannelInvitedLiveData = MutableLiveData<SingleEvent<Channel>>()
    val onChannelInvitedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelInvitedLiveData

    private val _onChannelSynchronizationChangedLiveData = MutableLiveData<Channel>()
    val onChannelSynchronizationChangedLiveData: LiveData<Channel> get() = _onChannelSynchronizationChangedLiveData

    private val _onConnectionStateChangedLiveData = MutableLiveData<Boolean>()
    val onConnectionStateChangedLiveData: LiveData<Boolean> get() = _onConnectionStateChangedLiveData

    private val _unconsumedChannelsListLiveData = MutableLiveData<List<String>>()
    val unconsumedChannelsListLiveData: LiveData<List<String>> get() = _unconsumedChannelsListLiveData

    /**
     * Only a client that exists at construction is hooked up; if chatClient is null here, no
     * callbacks reach this ViewModel later.
     */
    init {
        blackBoxChatClient.chatClient?.setListener(this)
    }

    /**
     * Nothing in this class calls this, so the client keeps this listener until the owner does.
     */
    fun removeChatClientListener() {
        blackBoxChatClient.chatClient?.removeListener()
    }

    fun getChannelBySid(channelSid: String?) {
        // A null sid or a null lookup result leaves the last published channel in place.
        channelSid?.let { blackBoxChatClient.getChannelBySid(it) }?.let { _channelBySidLiveData.value = it }
    }

    /** Loads the unread channels saved by an earlier visit. */
    fun setUnconsumedChannelsList() {
        // Adds rather than replaces, so sids added in memory before the load are kept.
        unconsumedChannelSids.addAll(chatUnconsumedMessagesPref.getUnconsumedChannelSids())
        getUnconsumedChannelsList()
    }

    fun saveUnconsumedChannelsList() {
        chatUnconsumedMessagesPref.saveUnconsumedChannelSids(unconsumedChannelSids.toList())
    }

    fun getUnconsumedChannelsList() {
        // Publishes a copy, so later changes to the set don't alter a list already emitted.
        _unconsumedChannelsListLiveData.value = unconsumedChannelSids.toList()
    }

    fun addUnconsumedChannel(channel: Channel) {
        // Changes memory only: nothing is published or saved until getUnconsumedChannelsList or
        // saveUnconsumedChannelsList runs.
        unconsumedChannelSids.add(channel.sid)
    }

    /** The channel was opened: it is read now, here and in the saved list. */
    fun removeConsumedChannel(channel: Channel) {
        unconsumedChannelSids.remove(channel.sid)
        // The pref receives the sids that are still unread after the removal, not the removed one.
        chatUnconsumedMessagesPref.removeConsumedChannelSids(unconsumedChannelSids.toList())
        getUnconsumedChannelsList()
    }

    override fun onChannelJoined(channel: Channel) {
        // Callbacks set values directly, so the client must deliver them on the main thread;
        // LiveData's setValue throws otherwise.
        _onChannelJoinedLiveData.value = SingleEvent(channel)
    }

    override fun onChannelInvited(channel: Channel) {
        _onChannelInvitedLiveData.value = SingleEvent(channel)
    }

    override fun onChannelAdded(channel: Channel) {
        _onChannelAddedLiveData.value = SingleEvent(channel)
    }

    override fun onChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
        _onChannelUpdatedLiveData.value = SingleEvent(ChannelUpdate(channel, reason))
    }

    override fun onChannelDeleted(channel: Channel) {
        _onChannelDeletedLiveData.value = SingleEvent(channel)
    }

    override fun onChannelSynchronizationChange(channel: Channel) {
        // This is a plain value, unlike the events above, so an observer that attaches later still
        // gets the last channel.
        _onChannelSynchronizationChangedLiveData.value = channel
    }

    override fun onClientSynchronization(status: ChatClient.SynchronizationStatus) {
        // Every status other than COMPLETED publishes false.
        _onClientSynchronizationChangedLiveData.value = status == ChatClient.SynchronizationStatus.COMPLETED
    }

    override fun onConnectionStateChange(state: ChatClient.ConnectionState) {
        // Any state other than CONNECTED, including a connecting state, publishes false.
        _onConnectionStateChangedLiveData.value = state == ChatClient.ConnectionState.CONNECTED
    }

    override fun onTokenAboutToExpire() {
        // Token renewal is left to the client wrapper.
        blackBoxChatClient.onTokenAboutToExpire()
    }

    override fun onTokenExpired() {
        blackBoxChatClient.onTokenExpired()
    }
}
