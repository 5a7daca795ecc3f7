/*
 * Shows one chat conversation: the channel comes in through the fragment arguments, and the
 * fragment passes it to its own ConversationViewModel. It also listens to the ChatViewModel it
 * shares with the host activity. LiveData emitted by both view models drives the message list, the
 * toolbar title, the verified icon, the member count, the overflow menu and navigation.
 * onViewCreated wires things in a fixed order: the activity controllers first, then the input and
 * click listeners, then viewModel.onViewCreated, then every observer. The message adapter is
 * created only when the group-chat flag emits. Scrolling near the top of the list asks the view
 * model for older messages.
 */
package com.briverix.theglorioussons.ui.chat.conversation

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.chat.ChatActivityController
import com.briverix.theglorioussons.ui.chat.ChatViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicUserActivity
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.showPopupMenu
import com.briverix.theglorioussons.util.showSimpleDialog
import com.briverix.theglorioussons.util.toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.twilio.chat.Channel
import kotlinx.android.synthetic.main.fragment_messages.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Implements ConversationAdapter.ConversationUpdatedListener by passing this to the adapter, so
 * the adapter can call scrollToPosition on the fragment.
 */
class ConversationFragment : BaseFragment<ConversationViewModel>(ConversationViewModel::class),
    ConversationAdapter.ConversationUpdatedListener {

    /**
     * Stays null until getIsGroupChatLiveData emits, and each emission replaces it, so every use
     * goes through ?. and does nothing before then.
     */
    private var conversationAdapter: ConversationAdapter? = null
    /**
     * Obtained through Koin's sharedViewModel, so it is the activity's instance. Activity-wide
     * events such as client sync, channel updates and channel deletion reach this fragment through
     * it.
     */
    private val activityViewModel: ChatViewModel by sharedViewModel()

    /**
     * Assigned only when the host is a ChatActivity, which is why the goBack calls first check
     * isInitialized.
     */
    private lateinit var chatActivityNavigationController: ChatActivityController.Navigation
    private lateinit var chatActivityViewController: ChatActivityController.View

    /**
     * Read when the toolbar button is tapped, so the popup shows whichever menu the group-chat and
     * admin observers set last.
     */
    private var conversationMenuResId: Int = R.menu.menu_one_to_one_chat

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_messages, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before handleToolbarRightButton on the next statement, because that call reads
        // the lateinit view controller assigned here.
        initChatController()
        initLayout()
        chatActivityViewController.handleToolbarRightButton(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_info
            )
        )
        setClickListeners()

        // The observers are registered after this call. LiveData still hands an active observer
        // its current value, so anything the view model set here is delivered.
        viewModel.onViewCreated()

        observeChatLiveData()
        observeMessageEventsLiveData()
        observeOnChannelUpdatedLiveData()
        observeOnCloseScreenLiveData()
        observeActivityOnChannelDeletedLiveData()
        observeOnChannelDeletedLiveData()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onDestroy() {
        // The view model is notified before super.onDestroy runs.
        viewModel.onDestroy()
        super.onDestroy()
    }

    /**
     * Smooth mode passes position unchanged. Otherwise the item at position - 1 is aligned to the
     * top with no offset. Callers pass the message count, so for 20 messages that is index 19, the
     * last one.
     */
    override fun scrollToPosition(
            position: Int, smooth: Boolean
    ) {
        if (smooth) {
            messagesRecyclerView.smoothScrollToPosition(position)
        } else {
            (messagesRecyclerView.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(position - 1, 0)
        }
    }

    /**
     * A safe cast: under any other host activity both lateinit controllers stay unassigned.
     */
    private fun initChatController() =
            (activity as? ChatActivity)?.let {
                chatActivityNavigationController = it
                chatActivityViewController = it
            }

    private fun initLayout() {
        // Runs before verifyIfIsGroupChat so the view model already holds the channel it checks.
        handleChannelExtra()
        viewModel.verifyIfIsGroupChat()
        initMessageInput()
    }

    /**
     * The key must match the one newInstance writes. The channel is given to this view model and
     * then removed from the activity's view model through removeConsumedChannel.
     */
    private fun handleChannelExtra() = arguments?.getParcelable<Channel>("CHANNEL_EXTRA")
            ?.also {
                viewModel.setChannelInfo(it)
                activityViewModel.removeConsumedChannel(it)
            }

    private fun initAdapter(isGroupChat: Boolean) {
        // The lambda is the adapter's report action. It asks for confirmation in a simple dialog,
        // and only the positive "report" action forwards the message to onReportMessageClicked.
        conversationAdapter = ConversationAdapter(this, isGroupChat) {
            context?.showSimpleDialog(
                    getString(R.string.report_message),
                    getString(R.string.report_message_question),
                    getString(R.string.report),
                    {
                        viewModel.onReportMessageClicked(it as TwilioMessageModel)
                    }
            )
        }

        messagesRecyclerView.apply {
            // The list scrolls vertically. The same scroll listener object is attached to the
            // RecyclerView each time an adapter is built.
            layoutManager = LinearLayoutManager(activity).apply { orientation = RecyclerView.VERTICAL }
            adapter = conversationAdapter
            addOnScrollListener(messagesOnScrollListener)
        }

        // A new adapter starts with the messages the view model already holds, such as those a
        // recreated view got back before any adapter existed.
        viewModel.getMessagesLiveData().value?.let {
            conversationAdapter?.setData(it.messages)
            scrollToPosition(it.messages.size, false)
        }
    }

    private fun initMessageInput() {
        messageInput.apply {
            // With IME_ACTION_DONE and a raw text input type, the keyboard's action key arrives in
            // the editor action listener below.
            imeOptions = EditorInfo.IME_ACTION_DONE
            setRawInputType(InputType.TYPE_CLASS_TEXT)
            // Gaining or losing focus both scroll to the end of the list, using the current item
            // count; nothing happens while no adapter exists.
            setOnFocusChangeListener { _, _ ->
                conversationAdapter?.itemCount?.let {
                    scrollToPosition(
                            position = it
                    )
                }
            }
            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    // For DONE or an unspecified action the key inserts a line break, for example
                    // "hi" becomes "hi\n", and the caret moves to the end. Returning true consumes
                    // every action, so the key never does its default behaviour.
                    v.text = "%s\n".format(v.text)
                    (v as EditText).setSelection(v.text.toString().length)
                }

                true
            }

            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Every edit is reported to the view model; the other two callbacks are empty.
                    viewModel.afterTextChanged()
                }

                override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                ) {
                }

                override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                ) {
                }

            })
        }
    }

    private fun setClickListeners() {
        sendButton.setOnClickListener {
            // Surrounding whitespace is trimmed, and blank input sends nothing. The field is not
            // cleared here but in the message-sent observer. The opened-from-profile flag defaults
            // to false when arguments are missing.
            val message = messageInput.text.toString().trim()

            if (message.isNotNullNorEmpty()) {
                viewModel.sendMessage(
                        message,
                        arguments?.getBoolean(OPENED_FROM_PROFILE) ?: false
                )
            }
        }

        // The toolbar button belongs to the activity's layout, so it is found through the
        // activity; if that view is absent, no listener is set.
        activity?.findViewById<ImageView>(R.id.chatToolbarRightImageView)
            ?.setOnClickListener {
                it.showPopupMenu(
                    conversationMenuResId
                ) { menuItem ->
                    if (menuItem == null) return@showPopupMenu false

                    // A null item returns false. Every other item returns true, even an id that
                    // matches none of the three branches.
                    when (menuItem.itemId) {
                        R.id.deleteChat -> viewModel.onDeleteConversation()

                        R.id.renameChat -> handleOnRenameChatClicked()

                        R.id.viewProfile -> viewModel.navigateToPublicProfileOrGroupChatInfo()
                    }

                    true
                }
            }
    }

    private fun setToolbarTitle(title: String) {
        chatActivityViewController.setToolbarTitle(title)
    }

    private fun observeChatLiveData() {
        observeOnClientSynchronizationLiveData()
    }

    private fun observeMessageEventsLiveData() {
        observeChannelNameLiveData()
        observeMessageSentLiveData()
        observeMessagesLiveData()
        observeVerifiedProfileLiveData()
        observeMembersCountLiveData()
        observeShouldNavigateToPublicProfileLiveData()
        observeShouldNavigateToGroupChatInfoLiveData()
        observeIsGroupChatLiveData()
        observeIsAdminLiveData()
    }

    private fun handleOnRenameChatClicked() {
        // The dialog has no title and cannot be cancelled, so only its Cancel and Done buttons
        // close it.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_group_name_dialog)
        dialog.setCancelable(false)

        val textInputLayout =
            dialog.findViewById<TextInputLayout>(R.id.groupNameTextInputLayout)
        val editText = dialog.findViewById<TextInputEditText>(R.id.groupNameEditText)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit clears the error shown for an empty name.
                textInputLayout.error = null
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Tapping Cancel dismisses the dialog without renaming.
        val cancelButton = dialog.findViewById(R.id.dialogCancelButton) as TextView
        cancelButton.setOnClickListener { dialog.dismiss() }

        // Done performs the rename.
        val doneButton = dialog.findViewById(R.id.dialogDoneButton) as TextView
        doneButton.setOnClickListener {
            val groupName = editText.text

            // Names that are empty or only whitespace are not sent, and the dialog stays open to
            // show the error. A sent name then hides the keyboard and dismisses the dialog.
            if (!groupName.isNullOrBlank()) {
                viewModel.onRenameGroupChat(groupName.toString())
            } else {
                textInputLayout.error = "You must add a group name"
                return@setOnClickListener
            }

            (activity as? AppCompatActivity)?.hideKeyboard()

            dialog.dismiss()
        }

        dialog.show()
    }

    //region LiveData Observers
    private fun observeOnClientSynchronizationLiveData() {
        activityViewModel.onClientSynchronizationChangedLiveData.observeNonNull(
                viewLifecycleOwner
        ) {
            // Only a true value from the activity's sync flag is passed on; false is ignored.
            if (it) {
                viewModel.handleOnClientSynchronization()
            }
        }
    }

    private fun observeChannelNameLiveData() {
        viewModel.getChannelNameLiveData().observeNonNull(
                viewLifecycleOwner
        ) {
            setToolbarTitle(it)
        }
    }

    private fun observeMessageSentLiveData() {
        viewModel.getMessageSentLiveData().observeNonNull(
                viewLifecycleOwner
        ) {
            // The input is cleared before the sent message reaches the adapter, and it is cleared
            // even when no adapter exists yet.
            messageInput.text.clear()
            conversationAdapter?.updateMessages(it)
        }
    }

    private fun observeMessagesLiveData() {
        viewModel.getMessagesLiveData().observeNonNull(
                viewLifecycleOwner
        ) {
            val newMessages = it.messages

            // setData takes the whole message list. The view jumps to the bottom only when
            // areLastMessages is set, so loading an older page does not move the user to the end.
            conversationAdapter?.setData(newMessages)
            if (it.areLastMessages) {
                scrollToPosition(newMessages.size, false)
            }
        }
    }

    private fun observeVerifiedProfileLiveData() {
        viewModel.getVerifiedProfileLiveData().observeNonNull(
            viewLifecycleOwner
        ) {
            chatActivityViewController.handleToolbarVerifiedIconVisibility(it)
        }
    }

    private fun observeMembersCountLiveData() {
        viewModel.getMembersCountLiveData().observeNonNull(
            viewLifecycleOwner
        ) {
            // Only counts above 1 show the label, e.g. 3 gives the members string with 3. A count
            // of 1 or less leaves the label as it was.
            if (it > 1) {
                activity?.findViewById<TextView>(R.id.chatToolbarMembersCount)
                    ?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.members, it)
                    }
            }
        }
    }

    private fun observeShouldNavigateToPublicProfileLiveData() {
        // A plain observe is used, so a null id reaches the observer and is skipped by the let.
        viewModel.getShouldNavigateToPublicProfileLiveData().observe(
            viewLifecycleOwner,
            Observer { publicUserId ->

                publicUserId?.let {
                    val intent = Intent(activity, PublicUserActivity::class.java)
                    intent.putExtra("PUBLIC_USER_ID_EXTRA", publicUserId)
                    startActivity(intent)
                }
            }
        )
    }

    private fun observeShouldNavigateToGroupChatInfoLiveData() {
        viewModel.getShouldNavigateToGroupChatInfoLiveData().observe(
            viewLifecycleOwner,
            Observer { channelSid ->
                channelSid?.let {
                    val intent = Intent(activity, EditGroupChatActivity::class.java)
                    // The emitted value is sent under the same "CHANNEL_EXTRA" key that this
                    // fragment's own arguments use.
                    intent.putExtra("CHANNEL_EXTRA", channelSid)
                    startActivity(intent)
                }
            }
        )
    }

    private fun observeIsGroupChatLiveData() {
        viewModel.getIsGroupChatLiveData().observeNonNull(
            viewLifecycleOwner
        ) {
            // The adapter exists only from here on. Until this LiveData emits, conversationAdapter
            // is null and the ?. calls on it do nothing. Each emission builds a new adapter, which
            // takes the messages loaded so far.
            initAdapter(it)

            // A group chat asks the view model for admin status, and the admin observer then picks
            // the menu. A one-to-one chat sets the one-to-one menu straight away.
            if (it) {
                viewModel.checkIfIsGroupAdmin()
            } else {
                conversationMenuResId = R.menu.menu_one_to_one_chat
            }
        }
    }

    private fun observeIsAdminLiveData() {
        viewModel.getIsAdminLiveData().observeNonNull(
            viewLifecycleOwner
        ) {
            // Admins get the admin group menu; everyone else gets the user group menu.
            conversationMenuResId = if (it) {
                R.menu.menu_group_chat_admin
            } else {
                R.menu.menu_group_chat_user
            }
        }
    }

    private fun observeOnChannelUpdatedLiveData() {
        activityViewModel.onChannelUpdatedLiveData.observeNonNull(
                viewLifecycleOwner
        ) {
            // The view model is called only when contentIfNotHandled returns non-null content.
            it.contentIfNotHandled?.let {
                viewModel.handleOnChannelUpdated(
                        it.channel, it.reason
                )
            }
        }
    }

    private fun observeOnCloseScreenLiveData() {
        viewModel.getOnCloseScreenLiveData().observeNonNull(
                viewLifecycleOwner
        ) {
            // The screen closes only on true and only when a navigation controller was assigned.
            if (it && ::chatActivityNavigationController.isInitialized) {
                chatActivityNavigationController.goBack()
            }
        }
    }

    private fun observeActivityOnChannelDeletedLiveData() {
        activityViewModel.onChannelDeletedLiveData.observeNonNull(
                viewLifecycleOwner
        ) {
            it.contentIfNotHandled?.let { channel ->
                viewModel.onChannelDeleted(channel)
            }
        }
    }

    private fun observeOnChannelDeletedLiveData() {
        viewModel.getOnChannelDeletedLiveData().observe(
            viewLifecycleOwner,
            Observer {
                // The toast needs a non-null value and an attached context. goBack still runs for
                // every emission, including null, whenever the controller is assigned.
                if (it != null && context != null) {
                    context?.toast(getString(R.string.chat_no_longer_available))
                }

                if (::chatActivityNavigationController.isInitialized) {
                    chatActivityNavigationController.goBack()
                }
            }
        )
    }
    //endregion

    private val messagesOnScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(
                recyclerView: RecyclerView, dx: Int, dy: Int
        ) {
            super.onScrolled(recyclerView, dx, dy)
            // Reads the fragment's own messagesRecyclerView rather than the callback parameter;
            // the cast holds because initAdapter always installs a LinearLayoutManager.
            val layoutManager = messagesRecyclerView.layoutManager as LinearLayoutManager
            // Load older messages once the first fully visible item is one of the first six,
            // however many items are loaded
            if (layoutManager.findFirstCompletelyVisibleItemPosition() in 0..5) {
                // Runs on every scroll callback while the condition holds, so a single fling near
                // the top can request older messages several times.
                viewModel.getMessagesBeforeIndex()
            }
        }
    }

    companion object {
        /**
         * Builds the fragment with the channel under "CHANNEL_EXTRA" and the flag under
         * OPENED_FROM_PROFILE. handleChannelExtra and the send button read these keys back.
         */
        fun newInstance(
                channel: Channel, openedFromProfile: Boolean
        ) = ConversationFragment().apply {
            arguments = Bundle().apply {
                putParcelable("CHANNEL_EXTRA", channel)
                putBoolean(OPENED_FROM_PROFILE, openedFromProfile)
            }
        }

        /**
         * The same key is read back by the send button to pass the flag to sendMessage.
         */
        private const val OPENED_FROM_PROFILE = "OPENED_FROM_PROFILE"
    }
}
