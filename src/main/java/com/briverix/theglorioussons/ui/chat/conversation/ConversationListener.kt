/*
 * Adapts the Twilio ChannelListener into optional Kotlin callbacks for message added, member added
 * or removed, and typing started or ended. Each callback sits in a lateinit field filled by its
 * setter, and an event is forwarded only once its callback has been set, so events arriving
 * earlier are dropped. Setting a callback again replaces the previous one, leaving one receiver
 * per event, and the remaining ChannelListener events have empty bodies.
 */
package com.briverix.theglorioussons.ui.chat.conversation

import android.util.Log
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.Member
import com.twilio.chat.Message

class ConversationListener : ChannelListener {
    /**
     * The isInitialized checks below avoid the exception Kotlin throws when a lateinit property is
     * read before it is assigned.
     */
    private lateinit var onMessageAddedListener: (Message) -> Unit

    private lateinit var onMemberAddedListener: (Member) -> Unit

    private lateinit var onTypingStartedListener: (Channel, Member) -> Unit

    private lateinit var onTypingEndedListener: (Channel, Member) -> Unit

    private lateinit var onMemberDeletedListener: (Member) -> Unit
    override fun onMessageUpdated(p0: Message?, p1: Message.UpdateReason?) {

    }

    override fun onTypingStarted(channel: Channel, member: Member) {
        if (this::onTypingStartedListener.isInitialized) {
            onTypingStartedListener.invoke(channel, member)
        }
    }

    override fun onTypingEnded(channel: Channel, member: Member) {
        if (this::onTypingEndedListener.isInitialized) {
            onTypingEndedListener.invoke(channel, member)
        }
    }

    override fun onMessageDeleted(p0: Message?) {

    }

    override fun onMemberUpdated(p0: Member?, p1: Member.UpdateReason?) {

    }

    override fun onMessageAdded(message: Message) {
        if (this::onMessageAddedListener.isInitialized) {
            onMessageAddedListener.invoke(message)
        }
    }

    override fun onMemberAdded(member: Member) {
        if (this::onMemberAddedListener.isInitialized) {
            onMemberAddedListener.invoke(member)
        }
    }

    override fun onMemberDeleted(member: Member) {
        Log.d(ConversationListener::class.java.simpleName, "aici")
        if (this::onMemberDeletedListener.isInitialized) {
            onMemberDeletedListener.invoke(member)
        }
    }

    override fun onSynchronizationChanged(p0: Channel?) {

    }

    fun setOnTypingStartedListener(onTypingStartedListener: (Channel, Member) -> Unit) {
        this.onTypingStartedListener = onTypingStartedListener
    }

    fun setOnTypingEndedListener(onTypingEndedListener: (Channel, Member) -> Unit) {
        this.onTypingEndedListener = onTypingEndedListener
    }

    /**
     * There is no way to unset a callback: once given, it stays until it is replaced by another
     * call.
     */
    fun setOnMessageAddedListener(onMessageAddedListener: (Message) -> Unit) {
        this.onMessageAddedListener = onMessageAddedListener
    }

    fun setOnMemberAddedListener(onMemberAddedListener: (Member) -> Unit) {
        this.onMemberAddedListener = onMemberAddedListener
    }

    fun setOnMemberDeletedListener(onMemberDeletedListener: (Member) -> Unit) {
        this.onMemberDeletedListener = onMemberDeletedListener
    }
}
