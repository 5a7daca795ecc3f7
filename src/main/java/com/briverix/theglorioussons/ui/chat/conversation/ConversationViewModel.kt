/*
 * Runs one chat conversation screen on a Twilio Chat channel. setChannelInfo supplies the channel,
 * registers a ConversationListener and resolves the title from the channel attributes.
 * onViewCreated loads member names and pictures into conversationInfoMap and then fetches the
 * newest messages. Messages are built into models, kept in messagesList, paged backward with
 * messagesBeforeIndex and published without duplicates. All UI output goes through LiveData with
 * postValue, so SDK and repository callbacks can post from any thread. Calls before setChannelInfo
 * do nothing because channel is null, and onDestroy reads the lateinit conversationListener, which
 * only setChannelInfo assigns.
 */
package com.briverix.theglorioussons.ui.chat.conversation

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.MessagesReportsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.MessagesListModel
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.getFormattedTimeAndDate
import com.google.firebase.auth.FirebaseAuth
import com.twilio.chat.Channel
import com.twilio.chat.Member
import com.twilio.chat.Message

class ConversationViewModel(
    private val profileRepository: ProfileRepository,
    private val messagesReportsRepository: MessagesReportsRepository,
    internal val gsonUtils: GsonUtils
) : BaseViewModel() {

    /**
     * Becomes true only when handleChannelAttributes sees an "isGroupChat" key, and nothing here
     * resets it. It decides the member count, whether renames are shown and whether a member
     * leaving destroys the channel.
     */
    private var isGroupChat = false
    /**
     * Message index of the first element of the latest loaded page, used as the anchor for
     * getMessagesBefore. It stays 0 until a non-empty page arrives.
     */
    private var messagesBeforeIndex: Long = 0
    internal var channel: Channel? = null
    /**
     * Holds pages in load order, with older pages placed in front. It can hold repeated sids,
     * which setMessagesList drops when publishing.
     */
    private val messagesList = mutableListOf<TwilioMessageModel>()
    /**
     * Maps a member identity to (name, picture) and is filled by setUserNameAndPicture. An author
     * missing from the map gets a null name and picture in its model.
     */
    private val conversationInfoMap = mutableMapOf<String, Pair<String?, String?>>()

    private val _channelNameLiveData = MutableLiveData<String>()
    private val _messageSentLiveData = MutableLiveData<TwilioMessageModel>()
    private val _messagesListLiveData = MutableLiveData<MessagesListModel>()
    private val userTypingLiveData = MutableLiveData<String?>()
    private val _verifiedProfileLiveData = MutableLiveData<Boolean>()
    private val _membersCountLiveData = MutableLiveData<Int>()
    private val _shouldNavigateToPublicProfileLiveData = MutableLiveData<String>()
    private val _shouldNavigateToGroupChatInfoLiveData = MutableLiveData<String>()
    private val _isGroupChatLiveData = MutableLiveData<Boolean>()
    private val _isAdminLiveData = MutableLiveData<Boolean>()
    internal val _onCloseScreenLiveData = MutableLiveData<Boolean>()
    private val _onChannelDeletedLiveData = MutableLiveData<String>()

    private lateinit var conversationListener: ConversationListener

    /**
     * Does nothing until setChannelInfo has run, because it needs the channel's member list.
     */
    fun onViewCreated() {
        setUserNameAndPicture()
    }

    /**
     * Reloads the newest page, which replaces messagesList, and refreshes the member count for
     * group chats.
     */
    fun onResume() {
        getLastMessages()
        handleMembersLabel(channel)
    }

    fun onDestroy() = channel?.removeListener(conversationListener)

    fun handleOnClientSynchronization() = getLastMessages()

    fun setChannelInfo(channel: Channel) {
        this.channel = channel
        setConversationListener()
        setChannelName()
    }

    /**
     * With the default false the send callback adds nothing, and the message-added listener adds
     * it instead. With true the callback also appends it, and any repeated sid is removed later in
     * setMessagesList.
     */
    fun sendMessage(message: String, shouldAddMessage: Boolean = false) =
        channel?.messages?.sendMessage(
            Message.options().withBody(message),
            ChatCallbackListener({ message -> addMessageToConversationIfNeeded(message, shouldAddMessage) }))

    /**
     * Requests up to MESSAGES_COUNT messages before the current anchor, and any overlap with
     * loaded messages is removed by sid when published.
     */
    fun getMessagesBeforeIndex() =
        channel?.messages?.getMessagesBefore(messagesBeforeIndex, MESSAGES_COUNT, ChatCallbackListener({
            handleMessagesBeforeIndex(it)
        }))

    /**
     * Sends a typing signal to the channel on every text change.
     */
    fun afterTextChanged() = channel?.typing()

    fun navigateToPublicProfileOrGroupChatInfo() {
        if (isGroupChat) {
            _shouldNavigateToGroupChatInfoLiveData.postValue(channel?.sid)
        } else {
            // Posts the identity of every member other than the signed-in user, which in a
            // two-member chat is the other person.
            channel?.members?.membersList?.forEach { member ->
                if (member.identity != FirebaseAuth.getInstance().uid) {
                    _shouldNavigateToPublicProfileLiveData.postValue(member.identity)
                }
            }
        }
    }

    fun onDeleteConversation() {
        channel?.destroy(ChatStatusListener({
            Log.i(ConversationViewModel::class.java.simpleName, "onDeleteConversation() destroy success")
            _onCloseScreenLiveData.postValue(true)
        }, {
            // Only this failure, code 50107 with status 0, falls back to leaving the channel, and
            // a successful leave also closes the screen.
            if (it.code == 50107 && it.status == 0) {
                channel?.leave(ChatStatusListener({
                    Log.i(ConversationViewModel::class.java.simpleName, "onDeleteConversation() left success")
                    _onCloseScreenLiveData.postValue(true)
                }, {
                    Log.e(ConversationViewModel::class.java.simpleName, "onDeleteConversation() left fail = ${it.code}, ${it.status}")
                }))
            }

            // Runs for every destroy failure, including the one that falls back to leave.
            Log.e(ConversationViewModel::class.java.simpleName, "onDeleteConversation() destroy fail = ${it.code}, ${it.status}")
        }))
    }

    /**
     * Posts an empty string only as an event signal and does not read the channel argument.
     */
    fun onChannelDeleted(channel: Channel) {
        _onChannelDeletedLiveData.postValue("")
    }

    fun getChannelNameLiveData(): LiveData<String> = _channelNameLiveData

    fun getMessageSentLiveData(): LiveData<TwilioMessageModel> = _messageSentLiveData

    fun getMessagesLiveData(): LiveData<MessagesListModel> = _messagesListLiveData

    fun getVerifiedProfileLiveData(): LiveData<Boolean> = _verifiedProfileLiveData

    fun getMembersCountLiveData(): LiveData<Int> = _membersCountLiveData

    fun getShouldNavigateToPublicProfileLiveData(): LiveData<String> = _shouldNavigateToPublicProfileLiveData

    fun getShouldNavigateToGroupChatInfoLiveData(): LiveData<String> = _shouldNavigateToGroupChatInfoLiveData

    fun getIsGroupChatLiveData(): LiveData<Boolean> = _isGroupChatLiveData

    fun getIsAdminLiveData(): LiveData<Boolean> = _isAdminLiveData

    fun getOnCloseScreenLiveData(): LiveData<Boolean> = _onCloseScreenLiveData

    fun getOnChannelDeletedLiveData(): LiveData<String> = _onChannelDeletedLiveData

    fun verifyIfIsGroupChat() {
        _isGroupChatLiveData.postValue(isGroupChat)
    }

    fun checkIfIsGroupAdmin() {
        // The user counts as admin only when the channel creator equals the current Firebase uid,
        // and a null uid with a null creator also compares equal.
        _isAdminLiveData.postValue(channel?.createdBy == FirebaseAuth.getInstance().uid)
    }

    /**
     * A friendly-name update changes the title, and any other reason recounts members.
     */
    fun handleOnChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
        if (reason == Channel.UpdateReason.FRIENDLY_NAME) {
            handleFriendlyNameChanged(channel)
        } else {
            handleMembersLabel(channel)
        }
    }

    fun onRenameGroupChat(newName: String) {
        channel?.setFriendlyName(
            newName,
            ChatStatusListener({
                Log.i(ConversationViewModel::class.java.simpleName, "onRenameGroupChat() successfully renamed group")
            }, {
                Log.e(ConversationViewModel::class.java.simpleName, "onRenameGroupChat() failed to rename group with error info = $it")
            })
        )
    }

    fun onReportMessageClicked(twilioMessageModel: TwilioMessageModel) {
        messagesReportsRepository.reportMessage(twilioMessageModel, {
            Log.d(ConversationViewModel::class.java.simpleName, "successfully reported message")
        }, {
            Log.d(ConversationViewModel::class.java.simpleName, "failed to report message: ${it?.message}")
        })
    }

    private fun setConversationListener() {
        conversationListener = ConversationListener().apply {
            // Fills the typing text from conversationInfoMap, and String.format turns a missing
            // name into "null is typing...".
            setOnTypingStartedListener { _, member ->
                userTypingLiveData.postValue(
                    String.format(
                        USER_TYPING_INFO_TEXT,
                        conversationInfoMap[member.identity]?.first
                    )
                )
            }

            setOnTypingEndedListener { _, _ ->
                userTypingLiveData.postValue(null)
            }

            // Incoming messages are appended and posted one at a time through
            // _messageSentLiveData, not as a new full list.
            setOnMessageAddedListener { message ->
                addMessageToConversationIfNeeded(message)
            }

            setOnMemberAddedListener {
                handleMembersLabel(channel)
            }

            // In a one-to-one chat, a member leaving destroys the whole channel.
            setOnMemberDeletedListener { member ->
                if (!isGroupChat) {
                    handleOnMemberDeleted(member)
                }
                handleMembersLabel(channel)
            }
        }

        channel?.addListener(conversationListener)
    }

    /**
     * Needs both attributes and a profile with an id. getChannelAttributes must invoke its
     * callback before it returns, otherwise channelAttributes is still null and
     * handleChannelAttributes does nothing.
     */
    private fun setChannelName() = channel?.let { channel ->
        channel.attributes?.let { jsonObject ->
            profileRepository.getProfile(realm, false, { user ->
                user?.id?.let { userId ->
                    var channelAttributes: HashMap<String, String>? = null
                    // the attribute values are delivered through the callback, the matching keys are returned
                    val publicKeys = gsonUtils.getChannelAttributes(jsonObject, userId) { result ->
                        channelAttributes = result
                    }

                    handleChannelAttributes(channelAttributes, publicKeys)
                }
            })
        }
    }

    /**
     * Keys are matched by substring and handled in list order, so later keys override earlier
     * posts. With keys ["x_name", "isGroupChat"], the attribute name is posted and then replaced
     * by friendlyName, and LiveData delivers only the last value if both are posted before
     * dispatch.
     */
    internal fun handleChannelAttributes(
        channelAttributes: HashMap<String, String>?,
        publicKeys: List<String>
    ) = channelAttributes?.let { attributes ->
        if (publicKeys.isNotEmpty() && attributes.isNotEmpty()) {
            publicKeys.forEach {
                if (it.contains("name")) {
                    _channelNameLiveData.postValue(attributes[it])
                }

                if (it.contains("isGroupChat")) {
                    isGroupChat = true
                    _channelNameLiveData.postValue(channel?.friendlyName.orEmpty())
                    handleMembersLabel(channel)
                }

                if (it.contains("verified")) {
                    // The value must equal "verified" exactly, and any other value or a missing
                    // value posts false.
                    _verifiedProfileLiveData.postValue(attributes[it] == "verified")
                }
            }
        }
    }

    /**
     * Author names and pictures are loaded before the first message fetch, so models built from
     * that page carry them.
     */
    private fun setUserNameAndPicture() {
        channel?.members?.membersList?.let {
            val userIds = it.map { member -> member.identity }

            profileRepository.getUsernameAndProfilePicture(ArrayList(userIds)) { users ->
                users?.forEach { user ->
                    conversationInfoMap[user.id] = Pair(user.name, user.picture)
                }

                getLastMessages()
            }
        }
    }

    private fun getLastMessages() =
        channel?.messages?.getLastMessages(
            MESSAGES_COUNT,
            ChatCallbackListener({ handleLastMessages(it) })
        )

    /**
     * An empty page keeps the current list and anchor but still publishes with areLastMessages
     * true.
     */
    private fun handleLastMessages(messagesList: List<Message>) {
        if (messagesList.isNotEmpty()) {
            // For example, if the first message in the page has index 150, the next
            // getMessagesBefore call starts from 150.
            messagesBeforeIndex = messagesList[0].messageIndex

            this.messagesList.clear()
            handleMessagesList(messagesList)
        }

        setMessagesList(true)
    }

    /**
     * Places the older page in front by copying the current list, clearing it, adding the new page
     * and re-adding the copy.
     */
    private fun handleMessagesBeforeIndex(messagesList: List<Message>) {
        if (messagesList.isNotEmpty()) {
            messagesBeforeIndex = messagesList[0].messageIndex

            val secondList = arrayListOf<TwilioMessageModel>().apply {
                addAll(this@ConversationViewModel.messagesList)
            }

            this.messagesList.clear()
            handleMessagesList(messagesList)
            this.messagesList.addAll(secondList)
        }

        setMessagesList(false)
    }

    private fun handleMessagesList(messagesList: List<Message>) {
        messagesList.forEach { message ->
            this.messagesList.add(createMessageModel(message))
        }
    }

    private fun setMessagesList(areLastMessages: Boolean) {
        val alreadyHandledSid = HashSet<String>()
        // HashSet.add returns false for a sid already seen, so only the first occurrence is kept;
        // sids [a, b, a] publish as [a, b].
        val listWithoutDuplicates = messagesList.filter { alreadyHandledSid.add(it.sid) }.toList()
        _messagesListLiveData.postValue(MessagesListModel(areLastMessages, listWithoutDuplicates))
    }

    /**
     * The default true serves the message-added listener, while sendMessage passes its own flag.
     */
    private fun addMessageToConversationIfNeeded(message: Message, shouldAddMessage: Boolean = true) {
        if (shouldAddMessage) {
            val message = createMessageModel(message)

            messagesList.add(message)
            _messageSentLiveData.postValue(message)
        }
    }

    /**
     * The model gets an empty channel sid when there is no channel and an empty date when
     * formatting returns null. It counts as the user's own message when the author equals the
     * Firebase uid.
     */
    private fun createMessageModel(message: Message) = TwilioMessageModel(
        channel?.sid ?: "",
        message.sid,
        message.author == FirebaseAuth.getInstance().uid,
        message.messageBody,
        message.author,
        message.dateCreatedAsDate.getFormattedTimeAndDate() ?: "",
        conversationInfoMap[message.author]?.second,
        conversationInfoMap[message.author]?.first
    )

    /**
     * Only group chats post a count, and a missing channel or member list posts 0.
     */
    private fun handleMembersLabel(channel: Channel?) {
        if (isGroupChat) {
            _membersCountLiveData.postValue(channel?.members?.membersList?.size ?: 0)
        }
    }

    private fun handleFriendlyNameChanged(channel: Channel) {
        if (isGroupChat) {
            _channelNameLiveData.postValue(channel.friendlyName)
        }
    }

    /**
     * Destroys the whole channel no matter which member left, and the member argument is not read.
     */
    private fun handleOnMemberDeleted(member: Member) {
        channel?.destroy(ChatStatusListener({
            Log.i(ConversationViewModel::class.java.simpleName, "handleOnMemberDeleted() destroy success")
            _onChannelDeletedLiveData.postValue("")
        }, {
            Log.e(ConversationViewModel::class.java.simpleName, "handleOnMemberDeleted() destroy fail = ${it.code}, ${it.status}, ${it.message}")
        }))
    }

    companion object {
        /**
         * Page size for both the newest-messages load and backward paging.
         */
        private const val MESSAGES_COUNT = 100
        private const val USER_TYPING_INFO_TEXT = "%s is typing..."
    }
}
