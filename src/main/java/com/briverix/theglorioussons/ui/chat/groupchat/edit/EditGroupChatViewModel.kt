/*
 * Holds the state of the group chat edit screen. It looks up a chat channel by sid, resolves its
 * members' profiles, and publishes the group name, member list, user search results and admin
 * status through LiveData. The activity calls setCurrentProfileIdAndName and then setChannel,
 * because member ordering and the admin check compare against currentUserId. Several methods post
 * values for observers instead of returning them, reading the shared channel and membersList
 * fields.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.SearchUserModel
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.chat.search.ChatSearchUtils
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.twilio.chat.Channel

class EditGroupChatViewModel(private val blackBoxChatClient: BlackBoxChatClient,
                             private val profileRepository: ProfileRepository,
                             private val chatSearchUtils: ChatSearchUtils) : BaseViewModel() {

    private var channel: Channel? = null
    /**
     * Starts empty rather than null. It becomes null only if the profile lookup in initMembersList
     * delivers null.
     */
    private var membersList: List<MemberModel>? = arrayListOf()
    private var currentUserId = ""
    private var currentProfileName = ""

    private val groupChatNameLiveData = MutableLiveData<String>()
    private val groupChatMembersLiveData = MutableLiveData<List<MemberModel>>()
    private val searchLiveData = MutableLiveData<SingleEvent<List<UserSearchResponse>>>()
    private val groupAdminLiveData = MutableLiveData<Pair<String?, Boolean>>()

    fun setCurrentProfileIdAndName() {
        profileRepository.getProfile(realm, false) {
            if (it != null) {
                currentUserId = it.id ?: ""
                currentProfileName = it.name ?: ""
            }
        }
    }

    /**
     * A null sid or a failed lookup keeps any previous channel. initMembersList still runs, and it
     * does nothing while channel is null.
     */
    fun setChannel(channelSid: String?) {
        if (channelSid != null) {
            blackBoxChatClient.getChannelBySid(channelSid)?.let { channel = it }
        }
        initMembersList()
    }

    /**
     * Posts only when both the channel and its friendly name exist; otherwise observers receive
     * nothing.
     */
    fun getGroupChatName() = channel?.friendlyName?.let { groupChatNameLiveData.postValue(it) }

    fun getGroupChatMembers() {
        groupChatMembersLiveData.postValue(membersList)
    }

    /**
     * Drops results whose objectId matches an existing member id: results A and B with existing
     * member A post [B]. If membersList is null, an empty list is posted.
     */
    fun searchProfile(name: String) {
        chatSearchUtils.search(name, currentProfileName) { searchResults: List<UserSearchResponse> ->
            val filteredResults = mutableListOf<UserSearchResponse>()
            searchResults.forEach { userSearchResponse ->
                if (membersList != null) {
                    val result = !contains(membersList!!, userSearchResponse.objectId)
                    if (result) {
                        filteredResults.add(userSearchResponse)
                    }
                }
            }

            searchLiveData.postValue(SingleEvent(filteredResults))
        }
    }

    /**
     * Does nothing when the channel or its members are unavailable. Each identity is added with
     * its own request, and success or failure is only logged.
     */
    fun addNewMembers(newMembersList: List<SearchUserModel>) = channel?.members?.let { members ->
        newMembersList.forEach { searchUserModel ->
            members.addByIdentity(searchUserModel.objectId, ChatStatusListener(
                { Log.d(EditGroupChatActivity::class.java.simpleName, "Success adding member") },
                { errorInfo -> Log.d(EditGroupChatActivity::class.java.simpleName, errorInfo.message)})
            )
        }
    }

    private fun initMembersList() {
        channel?.members?.let { members ->
            members.membersList?.map { it.identity }?.let { membersIdentityList ->
                profileRepository.getUsernameAndProfilePicture(membersIdentityList) {
                    val mutableMutableList = it?.toMutableList()
                    // Moves the current user to the front, so [B, me, C] becomes [me, B, C]. If no
                    // member has currentUserId, the order stays as returned.
                    val currentUser = mutableMutableList?.find { member -> member.id == currentUserId }
                    // Current user is shown first in the members list
                    if (mutableMutableList != null && currentUser != null) {
                        mutableMutableList.remove(currentUser)
                        mutableMutableList.add(0, currentUser)
                    }

                    // Stored before posting, so later searches filter against this list.
                    membersList = mutableMutableList
                    getGroupChatMembers()
                }
            }
        }
    }

    fun checkIfIsGroupAdmin() {
        // With no channel this posts (null, false), because a null creator never equals the
        // non-null currentUserId.
        groupAdminLiveData.postValue(Pair(channel?.createdBy, channel?.createdBy == currentUserId))
    }

    private fun contains(memberList: List<MemberModel>, id: String?): Boolean {
        // A null id matches only members whose id is also null.
        return memberList.any { it.id == id }
    }

    fun getGroupChatNameLiveData(): LiveData<String> {
        return groupChatNameLiveData
    }

    fun getGroupChatMembersLiveData(): LiveData<List<MemberModel>> {
        return groupChatMembersLiveData
    }

    fun getSearchLiveData(): LiveData<SingleEvent<List<UserSearchResponse>>> {
        return searchLiveData
    }

    fun getGroupAdminLiveData(): LiveData<Pair<String?, Boolean>> {
        return groupAdminLiveData
    }
}
