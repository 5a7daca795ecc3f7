/*
 * Shows the chat of a live event in a list, sends typed messages through the view model and reacts
 * to the host's full-screen and chat-panel callbacks. onViewCreated hands the beta flag to the
 * view model, creates the scroller, builds the adapter and input, wires the send button and then
 * starts observing. The messages LiveData replaces the adapter's list and may jump to its end. A
 * sent message clears the input and drops its focus, and the focus listener then hides the
 * keyboard. The adapter calls back into scrollToPosition through the listener interface.
 */
package com.briverix.theglorioussons.ui.main.live

import android.content.Context.INPUT_METHOD_SERVICE
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.chat.conversation.ConversationAdapter
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.jumpThenSmoothScroll
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.showSimpleDialog
import com.briverix.theglorioussons.util.ui.SmoothScroller
import kotlinx.android.synthetic.main.fragment_messages.view.*

class LiveEventChatFragment : BaseFragment<LiveEventChatViewModel>(LiveEventChatViewModel::class),
    ConversationAdapter.ConversationUpdatedListener, LiveEventChatController {

    // Created in onViewCreated, so both scroll paths check isInitialized before using it.
    private lateinit var smoothScroller: SmoothScroller

    // Null until initAdapter runs, which is why every use goes through a safe call.
    private var conversationAdapter: ConversationAdapter? = null

    companion object {

        /**
         * Arguments key under which newInstance stores the beta flag and onViewCreated reads it
         * back.
         */
        const val IS_BETA_USER = "IS_BETA_USER"

        fun newInstance(isBetaUser: Boolean): LiveEventChatFragment {
            val fragment = LiveEventChatFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(IS_BETA_USER, isBetaUser)
            }
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nullable because the arguments bundle may be absent; getBoolean itself gives false for a
        // missing key.
        val isBetaUser = arguments?.getBoolean(IS_BETA_USER)
        viewModel.onViewCreated(isBetaUser)
        // The scroller must exist before the observers start, or the jump in
        // observeMessagesLiveData is skipped.
        smoothScroller = SmoothScroller(requireContext())
        initLayout()
        setClickListeners()
        // Observing comes last so the adapter and recycler view are ready when the first list
        // arrives.
        observeMessageEventsLiveData()
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as? AppCompatActivity)?.hideKeyboard()
        // The keyboard is hidden before the view model is told the screen is going away.
        viewModel.onDestroy()
    }

    // Runs 200 ms later on this thread's looper; the animated path is skipped until onViewCreated
    // has set up the scroller, and nothing runs once the view is gone.
    override fun scrollToPosition(newPosition: Int, animate: Boolean) {
        Handler().postDelayed({
            val recyclerView = view?.messagesRecyclerView ?: return@postDelayed
            if (animate) {
                if (::smoothScroller.isInitialized) {
                    smoothScroller.setPositionToScroll(newPosition)
                    recyclerView.jumpThenSmoothScroll(smoothScroller, newPosition)
                }
            } else {
                recyclerView.scrollToPosition(newPosition)
            }
        }, 200)
    }

    // Entering full screen, collapsing and closing the chat all hide the keyboard; the other two
    // callbacks do nothing.
    override fun onEnterFullScreen() {
        (activity as? AppCompatActivity)?.hideKeyboard()
    }

    override fun onExitFullScreen() {
        // do nothing
    }

    override fun onLiveChatExpanded() {
        // do nothing
    }

    override fun onLiveChatCollapsed() {
        (activity as? AppCompatActivity)?.hideKeyboard()
    }

    override fun onCloseLiveChat() {
        (activity as? AppCompatActivity)?.hideKeyboard()
    }

    private fun initLayout() {
        initAdapter()
        initMessageInput()
    }

    private fun initMessageInput() {
        requireView().messageInput.apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            setRawInputType(InputType.TYPE_CLASS_TEXT)
            // The done action inserts a line break instead of closing the keyboard
            setOnEditorActionListener { view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    view.text = String.format("%s\n", view.text)
                    (view as EditText).setSelection((view).text.toString().length)
                }
                // Returns true for every action id, so the keyboard's own handling of the action
                // never runs.
                true
            }
            setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    // Losing focus hides the keyboard; this is the path taken after a sent message
                    // clears the focus.
                    val imm = activity?.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                } else {
                    // Gaining focus jumps without animation to the last row; with 5 items that is
                    // position 4.
                    conversationAdapter?.itemCount?.let {
                        scrollToPosition(it - 1, false)
                    }
                }
            }
        }
    }

    private fun setClickListeners() {
        requireView().sendButton.setOnClickListener {
            // The text is trimmed, so input of only spaces is not sent, and the field is cleared
            // only when messageSent reports true.
            val message = requireView().messageInput.text.toString().trim()
            if (message.isNotNullNorEmpty()) {
                viewModel.onSendMessageClicked(message)
            }
        }
    }

    private fun initAdapter() {
        // The fragment is passed as the listener, so the adapter's scroll requests arrive in
        // scrollToPosition.
        conversationAdapter =
            ConversationAdapter(
                this,
                false,
                { message ->
                    context?.showSimpleDialog(
                        getString(R.string.report_message),
                        getString(R.string.report_message_question),
                        getString(R.string.report),
                        {
                            // Runs only when the user confirms the report dialog.
                            viewModel.onReportMessageClicked(message as FirebaseMessageModel)
                        }
                    )
                })
        conversationAdapter?.setIsLiveEvent(true)
        requireView().messagesRecyclerView.also { recyclerView ->
            val layoutManager = LinearLayoutManager(activity)
            // A vertical list, with the oldest message at index 0 and the newest at lastIndex.
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = conversationAdapter
        }
    }

    private fun observeMessageEventsLiveData() {
        observeMessagesLiveData()
        observeMessageSentLiveData()
    }

    private fun observeMessagesLiveData() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and start again
        // with a new view.
        viewModel.messagesListLiveData.observeNonNull(viewLifecycleOwner) { messagesWrapper ->
            Log.i(
                LiveEventChatViewModel::class.java.simpleName,
                "observeMessagesLiveData() messages.size == ${messagesWrapper.messages.size}"
            )
            val messages = messagesWrapper.messages
            // Each emission replaces the whole list shown by the adapter.
            conversationAdapter?.setData(messages)
            // Jumps only when the wrapper marks these as the latest messages; with 30 messages
            // lastIndex is 29, reached without animation.
            if (messagesWrapper.areLastMessages && ::smoothScroller.isInitialized) {
                val lastIndex = messages.lastIndex
                Log.i(
                    LiveEventChatViewModel::class.java.simpleName,
                    "observeMessagesLiveData() lastIndex == ${messages.lastIndex}"
                )
                requireView().messagesRecyclerView.scrollToPosition(lastIndex)
            }
        }
    }

    private fun observeMessageSentLiveData() {
        viewModel.messageSentLiveData.observeNonNull(viewLifecycleOwner) { messageSent ->
            if (messageSent) {
                // Clearing the focus triggers the focus listener, which hides the keyboard.
                requireView().messageInput.text.clear()
                requireView().messageInput.clearFocus()
            }
        }
    }
}
