/*
 * Backs the group chat creation screen. It loads the current profile's id and name, runs user
 * searches whose results are published through searchLiveData, and builds a private channel whose
 * outcome goes to CreateGroupChatCallback. Searching and channel naming both read the stored id
 * and name. These stay empty strings until the profile callback sets them, so
 * setCurrentProfileIdAndName needs to run first.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.search.ChatSearchUtils
import com.twilio.chat.Channel

import org.json.JSONObject

class CreateGroupChatViewModel(
    private val chatSearchUtils: ChatSearchUtils,
    private val profileRepository: ProfileRepository,
    private val blackBoxChatClient: BlackBoxChatClient
) : BaseViewModel() {


    private val mutableSearchLiveData =
        MutableLiveData<List<UserSearchResponse>>()
    val searchLiveData: LiveData<List<UserSearchResponse>> =
        mutableSearchLiveData
    private var currentUserId: String = ""
    private var currentProfileName: String = ""

    fun setCurrentProfileIdAndName() {
        // A null profile leaves the earlier values in place, and a null id or name is stored as an
        // empty string.
        profileRepository.getProfile(realm, false) {profile ->
            if (profile != null) {
                currentUserId = profile.id ?: ""
                currentProfileName = profile.name ?: ""
            }
        }
    }

    fun searchProfile(name: String) {
        chatSearchUtils.search(name, currentProfileName) {
            // postValue lets results arrive from any thread. LiveData delivers only the latest
            // posted list.
            mutableSearchLiveData.postValue(it)
        }
    }

    fun createGroupChat(selectedUsers: List<SearchUserModel>, friendlyName: String, onJoinedChannel: (Channel) -> Unit) {
        // If either getChannels() or channelBuilder() returns null, nothing is built and
        // onJoinedChannel is never called.
        blackBoxChatClient.getChannels()?.channelBuilder()?.apply {
            withFriendlyName(friendlyName)
            withUniqueName(generateGroupChatUniqueName(friendlyName))
            withType(Channel.ChannelType.PRIVATE)
            val attributes = JSONObject()
            // On a fresh JSONObject, accumulate simply sets the key, so the attribute value is the
            // string "isGroupChat".
            attributes.accumulate("isGroupChat", "isGroupChat")
            withAttributes(attributes)
            build(CreateGroupChatCallback(this@CreateGroupChatViewModel, friendlyName, onJoinedChannel, selectedUsers))
        }
    }

    // <userId>-<friendly name without whitespace>-<current time in millis>
    private fun generateGroupChatUniqueName(friendlyName: String): String {
        // For example, id "u1" and name "My  Team" at time 1000 give "u1-MyTeam-1000".
        return "${currentUserId}-${Regex("\\s+").replace(friendlyName, "")}-${System.currentTimeMillis()}"
    }
}
