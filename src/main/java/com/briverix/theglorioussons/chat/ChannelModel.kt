package com.briverix.theglorioussons.chat

import com.briverix.theglorioussons.data.local.model.ChatModel
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.StatusListener
import org.json.JSONObject
import java.util.Date

/**
 * A chat channel as the channel lists show it, with a flag for a channel that changed since the
 * list was built (shown as unread).
 */
class ChannelModel(private val channel: Channel) : ChatModel() {

    var isUpdated: Boolean = false
        private set

    val channelStatus: Channel.ChannelStatus
        get() = channel.status

    val friendlyName: String?
        get() = channel.friendlyName

    val channelAttributes: JSONObject?
        get() = channel.attributes

    val lastMessageDate: Date?
        get() = channel.lastMessageDate

    val dateCreatedAsDate: Date?
        get() = channel.dateCreatedAsDate

    fun setIsChannelUpdated(isUpdated: Boolean) {
        this.isUpdated = isUpdated
    }

    fun getChannel(listener: CallbackListener<Channel>) = listener.onSuccess(channel)

    fun join(listener: StatusListener) = channel.join(listener)
}
