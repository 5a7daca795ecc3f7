/*
 * Handles the result of building a chat channel. On success it joins the new channel and calls
 * onJoinedChannel once the join reports back, and it requests that each selected user be added as
 * a member. On failure it only logs the error message.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

import android.util.Log

import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ErrorInfo

internal class CreateGroupChatCallback(private val viewModel: CreateGroupChatViewModel,
                                       private val friendlyName: String,
                                       private val onJoinedChannel: (Channel) -> Unit,
                                       private val selectedUsers: List<SearchUserModel>
) : CallbackListener<Channel>() {
    override fun onSuccess(channel: Channel) {
        channel.join(ChatStatusListener({
            onJoinedChannel(channel)
        }))
        // The member adds start right after the join is requested, without waiting for it to
        // finish. If channel.members is null, every add is skipped.
        selectedUsers.forEach {
            channel.members?.addByIdentity(it.objectId, ChatStatusListener())
        }
    }

    override fun onError(errorInfo: ErrorInfo) {
        Log.e(CreateGroupChatViewModel::class.java.simpleName, errorInfo.message)
    }

}
