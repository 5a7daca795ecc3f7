/*
 * Lets the user search for profiles, pick members for a group chat named by an intent extra, then
 * create that channel and open it. Typing in the search bar sends queries to the view model.
 * Results come back through searchLiveData and are merged with selectedUsers, so users already
 * picked keep their selected state. When the search field is empty, the list shows only the
 * selected users. Tapping a row toggles its membership, and the start button appears once at least
 * one user is picked.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.observeNonNull
import com.twilio.chat.Channel

class CreateGroupChatActivity :
    BaseViewModelActivity<CreateGroupChatViewModel>(CreateGroupChatViewModel::class) {

    /**
     * Set from the intent in setToolbarTitle. If the extra is missing, it stays null and the start
     * click never calls createGroupChat.
     */
    private var groupFriendlyName: String? = null

    private var groupChatAdapter: GroupChatAdapter? = null

    private val searchBarTextWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            // This is called when text is about to be changed.
        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            // Whitespace-only text counts as empty, so clearing or blanking the field shows the
            // picked users instead of running a search.
            if (charSequence != null && charSequence.isNotEmpty() && !charSequence.isBlank()) {
                findViewById<ImageView>(R.id.createGroupChatSearchClear).visibility = View.VISIBLE
                viewModel.searchProfile(charSequence.toString())
            } else {
                findViewById<ImageView>(R.id.createGroupChatSearchClear).visibility = View.INVISIBLE
                groupChatAdapter?.setData(selectedUsers)
            }
        }

        override fun afterTextChanged(editable: Editable?) {
            // This is called when an edit has been made.
        }
    }

    /**
     * Holds the same SearchUserModel instances the adapter shows, so a userSelected flag set on
     * one still applies when it reappears in later search results.
     */
    private val selectedUsers: MutableList<SearchUserModel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group_chat)

        // This runs before any click listener is set, so groupFriendlyName is ready by the time
        // start can be tapped.
        intent.apply {
            setToolbarTitle(this)
        }

        this.initSearchBarView()
        this.initRecyclerViewAdapter()

        viewModel.setCurrentProfileIdAndName()

        findViewById<ImageView>(R.id.createGroupChatToolbarBackIcon).setOnClickListener {
            hideKeyboard()

            // Delay onBackPressed() to allow time for keyboard to close
            Handler(Looper.getMainLooper()).postDelayed({ onBackPressed() }, 300L)
        }

        findViewById<ImageView>(R.id.createGroupChatSearchClear).setOnClickListener {
            findViewById<EditText>(R.id.createGroupSearchUserEditText).text.clear()
        }

        findViewById<TextView>(R.id.createGroupChatToolbarStartTextView).setOnClickListener {

            findViewById<View>(R.id.createGroupChatLoadingLayout).visibility = View.VISIBLE

            // Only a channel whose status is JOINED opens the chat. The channel goes in as the
            // CONVERSATION_TO_START extra, and this screen then finishes so that going back skips
            // it.
            groupFriendlyName?.let { name ->
                viewModel.createGroupChat(
                    selectedUsers,
                    name
                ) { channel ->
                    if (channel.status == Channel.ChannelStatus.JOINED) {

                        val intent = Intent(this, ChatActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("CONVERSATION_TO_START", channel)
                        startActivity(intent)
                        findViewById<View>(R.id.createGroupChatLoadingLayout).visibility = View.GONE
                        finish()
                    }
                }
            }
        }

        findViewById<View>(R.id.createGroupChatLoadingLayout).setOnClickListener {
            // Do nothing. Nullify OnClick event when displaying Loading layout.
        }

        this.observeSearchLiveData()
    }

    /**
     * Slides this screen in from below while the previous one stays in place. onPause reverses
     * this with a slide down.
     */
    override fun onResume() {
        super.onResume()
        this.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_stay)
    }

    override fun onPause() {
        super.onPause()
        this.overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_out_down)
    }

    private fun setToolbarTitle(intent: Intent) {
        groupFriendlyName = intent.getStringExtra(CREATE_GROUP_CHAT_NAME_EXTRA)

        findViewById<TextView>(R.id.createGroupChatToolbarTitle).apply {
            text = groupFriendlyName
        }
    }

    private fun initSearchBarView() {
        findViewById<EditText>(R.id.createGroupSearchUserEditText).addTextChangedListener(
            searchBarTextWatcher
        )
    }

    private fun initRecyclerViewAdapter() {
        // Toggles a user by objectId. If a selected user has the same id, that stored instance is
        // removed and the tapped model is marked unselected; otherwise the tapped model is marked
        // and added. Tapping the user with id "a" twice adds it and then removes it.
        groupChatAdapter = GroupChatAdapter { searchUserModel ->

            val foundUser = selectedUsers.firstOrNull { it.objectId == searchUserModel.objectId }

            foundUser?.let {
                searchUserModel.userSelected = false
                selectedUsers.remove(it)
            } ?: run  {
                searchUserModel.userSelected = true
                selectedUsers.add(searchUserModel)
            }

            // During a search only the tapped row is redrawn. With an empty field the list is
            // rebuilt from selectedUsers, so a user who was just deselected drops out of it.
            val searchFieldText = findViewById<EditText>(R.id.createGroupSearchUserEditText).text
            if (searchFieldText != null && searchFieldText.isNotEmpty() && !searchFieldText.isBlank()) {
                groupChatAdapter?.updateItem(searchUserModel)
            } else {
                groupChatAdapter?.setData(data = selectedUsers)
            }

            handleStartGroupChatTextViewVisibility(isVisible = selectedUsers.isNotEmpty())
        }

        findViewById<RecyclerView>(R.id.createGroupChatRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = groupChatAdapter
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the toolbar layout from shifting when the button toggles.
     */
    private fun handleStartGroupChatTextViewVisibility(isVisible: Boolean) {
        findViewById<TextView>(R.id.createGroupChatToolbarStartTextView).visibility =
            if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun observeSearchLiveData() {
        viewModel.searchLiveData.observeNonNull(this) { userSearchResponse ->
            // Results that come after the field was cleared would hide the picked users.
            if (findViewById<EditText>(R.id.createGroupSearchUserEditText).text.isBlank()) return@observeNonNull

            val searchUsers: MutableList<SearchUserModel> = mutableListOf()

            userSearchResponse.forEach {
                // Reuses the selected instance when the ids match, so the row shows as selected
                // and a tap changes the object already held in selectedUsers. For example, results
                // with ids a and b, where a is picked, show the stored a and a new unselected b.
                val foundUser = selectedUsers.firstOrNull { selectedUser ->
                    selectedUser.objectId == it.objectId
                }

                val searchUser = foundUser ?: SearchUserModel(
                    it.name,
                    it.email,
                    it.username,
                    it.photo,
                    it.objectId,
                    it.verified,
                    userSelected = false
                )

                searchUsers.add(searchUser)
            }

            groupChatAdapter?.setData(searchUsers)
        }
    }

    companion object {
        const val CREATE_GROUP_CHAT_NAME_EXTRA = "CREATE_GROUP_CHAT_NAME_EXTRA"
    }
}
