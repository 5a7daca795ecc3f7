/*
 * Manages a view model that starts one-to-one private chats and lists the current user's chats.
 * Profile lookups supply the user's id and name. The name is later used to filter profile search
 * results. Subscribed non-public channels are cached in a map keyed by channel sid, sorted by
 * recency and posted as an Outcome. Starting a chat first looks for a subscribed channel with the
 * same pair-derived unique name. Only if none exists does it build a new private channel, join it
 * and invite the other user.
 */
package com.briverix.theglorioussons.ui.chat.newchat

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.chat.search.ChatSearchUtils
import com.briverix.theglorioussons.util.livedata.Outcome
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Channels
import com.twilio.chat.ErrorInfo
import org.json.JSONObject

class NewChatViewModel(
        private val blackBoxChatClient: BlackBoxChatClient,
        private val chatSearchUtils: ChatSearchUtils,
        private val profileRepository: ProfileRepository
) : BaseViewModel() {
    /**
     * Insertion-ordered cache keyed by channel sid. Entries are replaced on refresh but never
     * removed, so channels that are no longer subscribed stay listed.
     */
    private val channelsMap = LinkedHashMap<String, ChannelModel>()
    /**
     * Stays empty until getCurrentUserId receives a non-null profile, so searches made earlier
     * pass an empty name.
     */
    private var currentProfileName = ""
    private val _currentUserIdLiveData = MutableLiveData<String>()
    private val _channelsListLiveData = MutableLiveData<Outcome<List<ChannelModel>>>()
    private val _searchLiveData = MutableLiveData<List<UserSearchResponse>>()

    val currentUserIdLiveData: LiveData<String>
        get() = _currentUserIdLiveData

    val channelsListLiveData: LiveData<Outcome<List<ChannelModel>>>
        get() = _channelsListLiveData

    val searchLiveData: LiveData<List<UserSearchResponse>>
        get() = _searchLiveData

    fun getCurrentUserId() {
        profileRepository.getProfile(realm, false) {
            if (it != null) {
                currentProfileName = it.name ?: ""
                _currentUserIdLiveData.postValue(it.id)
            }
        }
    }

    /**
     * Posts loading, then always posts success. If the client returns no channels, the success
     * value holds whatever the map already contains.
     */
    fun getChannelsList() {
        _channelsListLiveData.postValue(Outcome.loading(true))
        blackBoxChatClient.getChannels()?.subscribedChannels?.forEach {
            if (it.type != Channel.ChannelType.PUBLIC) {
                // The new model inherits the previous entry's updated flag for the same sid, or
                // false for a sid seen for the first time.
                it.apply { channelsMap[it.sid] = ChannelModel(it).apply { setIsChannelUpdated(channelsMap[it.sid]?.isUpdated ?: false) } }
            }
        }
        notifyChannelListChanged()
    }

    fun searchProfile(name: String) {
        chatSearchUtils.search(name, currentProfileName) { it -> _searchLiveData.postValue(it) }
    }

    /**
     * Does nothing if the profile, the channels object, or the profile's name or id is null. In
     * those cases onJoinedChannel is never called.
     */
    fun createAndJoinChannel(to: String, toId: String, toPhoto: String?, toVerified: Boolean, onJoinedChannel: (Channel) -> Unit) {
        profileRepository.getProfile(realm, false) { profileModel ->
            if (profileModel != null) {
                blackBoxChatClient.getChannels()?.apply {
                    val channel = doesChannelExist(subscribedChannels, profileModel.id, toId)
                    if (channel != null) {
                        onJoinedChannel(channel)
                    } else {
                        val from = profileModel.name
                        val fromId = profileModel.id
                        if (from != null && fromId != null) {
                            buildChannel(this, from, fromId, profileModel.photoPath, profileModel.verified, to, toId, toPhoto, toVerified, onJoinedChannel)
                        }
                    }
                }
            }
        }
    }

    private fun notifyChannelListChanged() {
        val channelsList = sortChannelsList(channelsMap.values.toList())
        _channelsListLiveData.postValue(Outcome.success(channelsList))
    }

    /**
     * Sorts newest last message first. If that throws IllegalStateException, it falls back to
     * creation date. If that also fails, it returns the map's insertion order.
     */
    private fun sortChannelsList(channelsList: List<ChannelModel>): List<ChannelModel> {
        try {
            return channelsList.sortedByDescending { it.lastMessageDate }
        } catch (e: IllegalStateException) {
            try {
                return channelsList.sortedByDescending { it.dateCreatedAsDate }
            } catch (e: IllegalStateException) {
            }
        }
        return channelsList
    }

    private fun buildChannel(channels: Channels, from: String, fromId: String, fromPhoto: String?, fromVerified: Boolean, to: String, toId: String,
                             toPhoto: String?, toVerified: Boolean, onJoinedChannel: (Channel) -> Unit) {
        channels.channelBuilder()?.apply {
            // Plain concatenation with no separator, so "Ann" and "Bob" give "AnnBob".
            withFriendlyName(from + to)
            withUniqueName(computeChannelUniqueName(fromId, toId))
            withType(Channel.ChannelType.PRIVATE)
            // Keys are prefixed with each user's id, for example "42-photo" and "42-name". A
            // "-verified" key is added only for verified users.
            val attributes = JSONObject()
            attributes.accumulate("$fromId-photo", fromPhoto)
            attributes.accumulate("$fromId-name", from)
            if (fromVerified) attributes.accumulate("$fromId-verified", "verified")
            attributes.accumulate("$toId-photo", toPhoto)
            attributes.accumulate("$toId-name", to)
            if (toVerified) attributes.accumulate("$toId-verified", "verified")
            withAttributes(attributes)
            // On success the channel is joined and the other user is added by identity.
            // onJoinedChannel runs only after the join succeeds, and the outcome of adding the
            // member is not checked. On error the failure is only logged and the callback is not
            // invoked.
            build(object : CallbackListener<Channel>() {
                override fun onSuccess(channel: Channel) {
                    val statusListener = ChatStatusListener(
                            successCallback = {
                                onJoinedChannel(channel)
                            }
                    )
                    channel.join(statusListener)
                    channel.members?.addByIdentity(toId, ChatStatusListener())
                }

                override fun onError(errorInfo: ErrorInfo) {
                    val errorMessage: String = errorInfo.message
                    Log.e(NewChatViewModel::class.java.simpleName, errorMessage)
                }
            })
        }
    }

    /**
     * Returns the first subscribed channel whose unique name matches the pair, or null when fromId
     * or the list is null.
     */
    private fun doesChannelExist(subscribedChannels: MutableList<Channel>?, fromId: String?, toId: String): Channel? {
        if (fromId != null) {
            subscribedChannels?.forEach {
                if (it.uniqueName == computeChannelUniqueName(fromId, toId)) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Gives the same name whichever user starts the chat, by putting the smaller id first. The
     * comparison is on strings, so ids "7" and "12" give "12-7" in both orders. Equal ids give the
     * bare id.
     */
    private fun computeChannelUniqueName(fromId: String, toId: String): String {
        return when {
            fromId < toId -> "$fromId-$toId"
            fromId > toId -> "$toId-$fromId"
            else -> fromId
        }
    }
}
