package com.briverix.theglorioussons.ui.chat.channel

import android.os.Handler
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.twilio.chat.Channel
import com.twilio.chat.Channels

class ChannelsListViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    // guards against overlapping runs of refreshChannelsList()
    private var isRefreshChannelsListRunning = false
    /**
     * Keyed by channel sid, so repeated events for one channel replace its entry instead of adding
     * duplicates.
     */
    val channelsMap = mutableMapOf<String, ChannelModel>()
    private var currentProfileName = ""
    private var currentProfileId = ""

    private val _channelsListLiveData = MutableLiveData<SingleEvent<Outcome<List<ChannelModel>>>>()
    val channelsListLiveData: LiveData<SingleEvent<Outcome<List<ChannelModel>>>>
        get() = _channelsListLiveData

    private val _profileNameLiveData = MutableLiveData<String>()
    val profileNameLiveData: LiveData<String>
        get() = _profileNameLiveData

    private val _profileIdLiveData = MutableLiveData<String>()
    val profileIdLiveData: LiveData<String>
        get() = _profileIdLiveData

    /*
    lifecycle functions
     */

    fun onViewCreated() {
        setProfileNameAndId()
    }

    /**
     * Publishes loading, then rebuilds channelsMap from the subscribed non-public channels. The
     * running flag is cleared only in notifyChannelListChanged(), so any notify from an event
     * handler also re-enables refresh.
     */
    fun refreshChannelsList() {
        // run this method only once at a time
        if (isRefreshChannelsListRunning) return
        isRefreshChannelsListRunning = true

        _channelsListLiveData.postValue(SingleEvent(Outcome.loading(true)))

        val subscribedChannels = blackBoxChatClient.getChannels()?.getSubscribedChannelsSortedBy(
            Channels.SortCriterion.LAST_MESSAGE,
            Channels.SortOrder.DESCENDING
        )

        Log.i(this::class.java.simpleName, "refreshChannelsList() notifyChannelListChanged subscribedChannels.size = ${subscribedChannels?.size}")

        if (subscribedChannels == null || subscribedChannels.isEmpty()) {
            notifyChannelListChanged()
            return
        }

        // Public channels are dropped before counting members, so they never reach channelsMap
        // through a refresh.
        subscribedChannels.removeIf { channel -> channel.type == Channel.ChannelType.PUBLIC }

        if (subscribedChannels.isEmpty()) {
            notifyChannelListChanged()
            return
        }

        // iterate over the channels and make sure they are not empty
        subscribedChannels.forEachIndexed { index, channel ->
            channel.getMembersCount(
                ChatCallbackListener(
                    {
                        Log.i(this::class.java.simpleName, "refreshChannelsList() channel members count = ${it}")
                        // destroy channels with fewer than two members
                        if (it < 2) {
                            // A destroyed channel is not added here, and an entry left from an
                            // earlier refresh is not removed; handleOnChannelDeleted is what
                            // removes it from channelsMap.
                            channel.destroy(
                                ChatStatusListener(
                                    {
                                        Log.i(this::class.java.simpleName, "refreshChannelsList() destroyed channel with friendly name = ${channel.friendlyName}")
                                    },
                                    {
                                        Log.e(this::class.java.simpleName, "refreshChannelsList() failed to destroy channel with friendly name = ${channel.friendlyName}")
                                    }
                                )
                            )
                        } else {
                            // Keeps the isUpdated flag of an existing entry, so a refresh does not
                            // clear the updated marker set by handleOnChannelUpdated or
                            // handleOnChannelInvited.
                            channelsMap[channel.sid] = ChannelModel(channel).apply {
                                setIsChannelUpdated(channelsMap[channel.sid]?.isUpdated ?: false)
                            }
                        }
                        // in case it is the last (or the only channel) invoke the
                        // notify channel list changed and return
                        if (index == subscribedChannels.lastIndex) {
                            // notify after a short delay
                            Handler().postDelayed({
                                notifyChannelListChanged()
                            }, 200L)
                        }

                    },
                    {
                        Log.e(this::class.java.simpleName, "refreshChannelsList() failed to get members count")
                        // the last channel also ends the run when its count fails
                        if (index == subscribedChannels.lastIndex) {
                            notifyChannelListChanged()
                        }
                    }
                )
            )
        }

    }

    fun handleOnChannelAdded(channel: Channel) {
        // Channel events may be invoked for public channels as well -
        // make sure we handle channels only if they are not public
        if (channel.type == Channel.ChannelType.PUBLIC) return

        Log.i(this::class.java.simpleName, "handleOnChannelAdded")

        // Replaces any existing entry without carrying over its isUpdated flag.
        channelsMap[channel.sid] = ChannelModel(channel)
        notifyChannelListChanged()
    }

    fun handleOnChannelJoined(channel: Channel) {
        // Channel events may be invoked for public channels as well -
        // make sure we handle channels only if they are not public
        if (channel.type == Channel.ChannelType.PUBLIC) return

        Log.i(this::class.java.simpleName, "handleOnChannelJoined")

        // Carries over isUpdated the same way refreshChannelsList() does.
        channelsMap[channel.sid] = ChannelModel(channel).apply {
            setIsChannelUpdated(channelsMap[channel.sid]?.isUpdated ?: false)
        }
        notifyChannelListChanged()
    }

    fun handleOnChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
        // Channel events may be invoked for public channels as well -
        // make sure we handle channels only if they are not public
        if (channel.type == Channel.ChannelType.PUBLIC) return

        Log.i(this::class.java.simpleName, "handleOnChannelUpdated")

        channelsMap[channel.sid] = ChannelModel(channel).apply {
            setIsChannelUpdated(true)
        }
        notifyChannelListChanged()
    }

    fun handleOnChannelDeleted(channel: Channel) {
        Log.i(this::class.java.simpleName, "handleOnChannelDeleted")

        // No public-channel check is needed, because removing a sid that was never stored leaves
        // the map unchanged.
        channelsMap.remove(channel.sid)
        notifyChannelListChanged()
    }

    fun handleOnChannelInvited(channel: Channel) {
        // Channel events may be invoked for public channels as well -
        // make sure we handle channels only if they are not public
        if (channel.type == Channel.ChannelType.PUBLIC) return

        Log.i(this::class.java.simpleName, "handleOnChannelInvited")

        channelsMap[channel.sid] = ChannelModel(channel).apply {
            setIsChannelUpdated(true)
            // Joins right away, and the channel is marked updated so the invite shows up as new.
            join(ChatStatusListener())
        }
        notifyChannelListChanged()
    }

    fun handleOnChannelSynchronizationChange(channel: Channel) {
        notifyChannelListChanged()
    }

    fun handleOnConnectionStateChange() {
        refreshChannelsList()
    }

    /*
    private functions
     */

    private fun setProfileNameAndId() {
        profileRepository.getProfile(realm, false) { profileModel ->
            profileModel?.let {
                // Null name or id falls back to an empty string. The LiveData still receives the
                // raw value, which may be null.
                currentProfileName = it.name ?: ""
                currentProfileId = it.id ?: ""
                _profileNameLiveData.postValue(it.name)
                _profileIdLiveData.postValue(it.id)
            }
        }
    }

    /**
     * Every notify also retries joining channels still in INVITED status, so a join that failed
     * earlier is attempted again.
     */
    fun notifyChannelListChanged() {
        Log.i(this::class.java.simpleName, "notifyChannelListChanged() size = ${channelsMap.values.size}")
        // prepare channels for ui consumption
        val channelsList = channelsMap.values.toList()

        // handle channels with status = INVITED (join them for future interaction)
        channelsList.forEach { channelModel ->
            handleChannelStatusInvited(channelModel)
        }

        val sortedChannelsList = sortChannelsList(channelsList)
        _channelsListLiveData.postValue(SingleEvent(Outcome.success(sortedChannelsList)))
        isRefreshChannelsListRunning = false
    }

    private fun handleChannelStatusInvited(channelModel: ChannelModel) {
        if (channelModel.channelStatus == Channel.ChannelStatus.INVITED) {
            channelModel.join(ChatStatusListener())
        }
    }

    /**
     * Sorts newest first by last message date. If that throws IllegalStateException, it sorts by
     * creation date instead; if that also throws, the list keeps the map's order.
     */
    private fun sortChannelsList(channelsList: List<ChannelModel>): List<ChannelModel> {
        try {
            return channelsList.sortedByDescending { it.lastMessageDate }
        } catch (e: IllegalStateException) {
            // ignore exception and fall back to sorting by creation date
        }

        try {
            return channelsList.sortedByDescending { it.dateCreatedAsDate }
        } catch (e: IllegalStateException) {
            // ignore exception and return original list
        }

        return channelsList
    }
}
