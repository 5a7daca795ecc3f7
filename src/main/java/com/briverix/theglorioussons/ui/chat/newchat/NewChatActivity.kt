/*
 * Shows a start-a-chat screen whose single list holds either the user's channels or profile search
 * results. The view model supplies the data: onCreate asks it for the current user id and the
 * channel list, and the search box switches between reloading channels and searching profiles as
 * its text changes. Observers push each result into the adapter, and the cached user id goes along
 * with channel data. Row taps create and join a channel, open or join an existing one, or ask for
 * a group name. Opening a chat clears the task and finishes this screen.
 */
package com.briverix.theglorioussons.ui.chat.newchat

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.local.model.ChatDataType
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatActivity
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.twilio.chat.Channel
import kotlinx.android.synthetic.main.activity_new_chat.*
import org.koin.android.ext.android.inject

class NewChatActivity : BaseViewModelActivity<NewChatViewModel>(NewChatViewModel::class) {

  private val gsonUtils: GsonUtils by inject()

  private var newChatListAdapter: NewChatListAdapter? = null

  /**
   * Set only by the user-id observer when a non-null value arrives, so channel data delivered
   * before that reaches the adapter with a null id.
   */
  private var currentUserId: String? = null

  private val searchBarTextWatcher = object : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    // Whitespace-only text counts as empty, so typing spaces hides the clear icon and reloads the
    // channel list instead of running a profile search.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      if (s == null || s.isEmpty() || s.isBlank()) {
        newChatSearchClear.visibility = View.INVISIBLE
        viewModel.getChannelsList()
      } else {
        newChatSearchClear.visibility = View.VISIBLE
        viewModel.searchProfile(s.toString())
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_new_chat)
    initSearchBarView()
    initRecyclerViewAdapter()
    // Returning true consumes every touch on the loading overlay, so rows underneath cannot be
    // tapped while it is visible.
    newChatLoadingLayout.setOnTouchListener { _, _ -> true }
    viewModel.getCurrentUserId()
    viewModel.getChannelsList()
    newChatToolbarBackIcon.setOnClickListener { onBackPressed() }
    newChatSearchClear.setOnClickListener {
      // Clearing the text fires the search watcher with empty text, which hides this icon and
      // reloads the channel list.
      newChatSearchUserEditText.text.clear()
    }
    observeCurrentUserIdLiveData()
    observeChannelsListLiveData()
    observeSearchLiveData()
  }

  private fun initSearchBarView() {
    newChatSearchUserEditText.addTextChangedListener(searchBarTextWatcher)
  }

  private fun initRecyclerViewAdapter() {
    // The three callbacks are, in order, the tap on an item carrying name, objectId, photo and
    // verified, the group-chat entry tap, and the tap on an existing channel.
    newChatListAdapter = NewChatListAdapter(
      gsonUtils,
      {
        // The overlay is hidden only in the JOINED branch below, so for any other returned status
        // it stays up and keeps blocking touches.
        newChatLoadingLayout.visibility = View.VISIBLE
        viewModel.createAndJoinChannel(
          it.name,
          it.objectId,
          it.photo,
          it.verified
        ) { channelJoined ->
          if (channelJoined.status == Channel.ChannelStatus.JOINED) {
            startActivity(
              Intent(this, ChatActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK drops the existing back stack, so the chat screen
                // becomes the task's only activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("CONVERSATION_TO_START", channelJoined)
              }
            )
            newChatLoadingLayout.visibility = View.GONE
            finish()
          }
        }
      },
      { handleOnCreateGroupChatClicked() },
      { handleOnChannelClicked(it) }
    )
    newChatChannelsRecyclerView.apply {
      layoutManager = LinearLayoutManager(this@NewChatActivity)
      adapter = newChatListAdapter
    }
  }

  private fun handleOnCreateGroupChatClicked() {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.layout_group_name_dialog)
    // Not cancelable, so back presses and outside touches do not close it and only the Cancel and
    // Done buttons dismiss it.
    dialog.setCancelable(false)
    val textInputLayout = dialog.findViewById(R.id.groupNameTextInputLayout) as TextInputLayout
    val editText = dialog.findViewById(R.id.groupNameEditText) as TextInputEditText
    editText.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Any edit clears the validation error shown after an empty submit.
        textInputLayout.error = null
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    dialog.findViewById<TextView>(R.id.dialogCancelButton).setOnClickListener { dialog.dismiss() }
    dialog.findViewById<TextView>(R.id.dialogDoneButton).setOnClickListener {
      val groupName = editText.text
      // A name such as "   " is rejected here, and the dialog stays open with the error set.
      if (groupName.isNullOrBlank() || groupName.isEmpty()) {
        textInputLayout.error = "You must add a group name"
      } else {
        val intent = Intent(
          this@NewChatActivity,
          CreateGroupChatActivity::class.java
        )
        intent.putExtra("CREATE_GROUP_CHAT_NAME_EXTRA", groupName.toString())
        hideKeyboard()
        // The dialog is dismissed right away, but the group screen starts 300 ms later, after the
        // keyboard has been told to hide.
        Handler(Looper.getMainLooper()).postDelayed(
          {
            startActivity(intent)
          },
          300
        )
        dialog.dismiss()
      }
    }
    dialog.show()
  }

  private fun handleOnChannelClicked(channelModel: ChannelModel) {
    // Only a joined channel is fetched and opened; otherwise join is requested and this screen
    // does not navigate.
    if (channelModel.channelStatus == Channel.ChannelStatus.JOINED) {
      channelModel.getChannel(
        ChatCallbackListener<Channel>(
          {
            startActivity(
              Intent(this@NewChatActivity, ChatActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("CONVERSATION_TO_START", it)
              }
            )
            finish()
          }
        )
      )
    } else {
      channelModel.join(ChatStatusListener())
    }
  }

  private fun observeCurrentUserIdLiveData() {
    viewModel.currentUserIdLiveData.observe(
      this@NewChatActivity,
      Observer {
        // Null emissions are ignored, so an id cached earlier is kept.
        if (it != null) {
          currentUserId = it
        }
      }
    )
  }

  private fun observeChannelsListLiveData() {
    viewModel.channelsListLiveData.observeNonNull(this@NewChatActivity) { outcome ->
      when (outcome) {
        is Outcome.Progress -> {
        }
        is Outcome.Success -> {
          newChatListAdapter?.setData(
            outcome.data,
            ChatDataType.CONVERSATION_TYPE,
            currentUserId
          )
        }
      }
    }
  }

  private fun observeSearchLiveData() {
    viewModel.searchLiveData.observeNonNull(this@NewChatActivity) {
      // Search results are passed without the current user id.
      newChatListAdapter?.setData(
        it,
        ChatDataType.SEARCH_TYPE
      )
    }
  }
}
