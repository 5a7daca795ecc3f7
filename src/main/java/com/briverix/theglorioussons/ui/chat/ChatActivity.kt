/*
 * Hosts the chat screen, showing either the channel list or one conversation in a single container
 * and acting as both the view and the navigator for its fragments. The incoming intent chooses the
 * first screen: a parcelled Channel opens that conversation directly, a channel sid string is
 * resolved through the view model, whose channel LiveData then opens the conversation, and
 * anything else shows the channel list. Fragment swaps skip the back stack, so back presses are
 * routed by hand: a conversation returns to the list, and the list closes the activity.
 */
package com.briverix.theglorioussons.ui.chat

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListFragment
import com.briverix.theglorioussons.ui.chat.conversation.ConversationFragment
import com.briverix.theglorioussons.util.observeNonNull
import com.twilio.chat.Channel
import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity : BaseViewModelActivity<ChatViewModel>(ChatViewModel::class), ChatActivityController.View,
    ChatActivityController.Navigation {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // A sid lookup started here answers later through channelBySidLiveData, which is observed
        // below.
        handleIncomingIntent(intent)
        viewModel.setUnconsumedChannelsList()

        setClickListeners()
        observeChannelLiveData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-delivered intents go through the same routing, and each route builds a new fragment
        // instance, so the shown fragment is replaced.
        handleIncomingIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Save the list of unconsumed channels when leaving the screen.
        viewModel.saveUnconsumedChannelsList()
    }

    override fun onBackPressed() {
        // The as? cast gives null for an empty container or a fragment not derived from
        // BaseFragment, which falls to the else branch and closes the activity.
        val fragment: BaseFragment<*>? = supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) as? BaseFragment<*>
        when (fragment) {
            is ConversationFragment -> {
                // Fragments are never put on the back stack, so returning from a conversation
                // means building a fresh channel list.
                goToChannels()
            }
            is ChannelsListFragment -> {
                finish()
            }
            else -> {
                finish()
            }
        }
    }

    override fun onDestroy() {
        viewModel.removeChatClientListener()
        super.onDestroy()
    }

    //region ------------------- Handling Incoming Intents --------------

    private fun handleIncomingIntent(intent: Intent?) {
        when {
            intent != null && intent.hasExtra(CONVERSATION_TO_START_EXTRA) -> {
                // openedFromProfile is true only on this path; the sid path reaches goToMessages
                // through the observer with the default false.
                val channel = intent.getParcelableExtra<Channel>(CONVERSATION_TO_START_EXTRA) as Channel
                goToMessages(channel = channel, openedFromProfile = true)
            }
            intent != null && intent.hasExtra("C_SID") -> {
                // This only starts a lookup; the conversation opens when channelBySidLiveData
                // emits.
                viewModel.getChannelBySid(channelSid = intent.getStringExtra("C_SID"))
            }
            else -> {
                goToChannels()
            }
        }
    }

    //endregion

    //region ------------------- Handling Clicks --------------

    private fun setClickListeners() {
        chatBackIcon.setOnClickListener {
            goBack()
        }

        // Disable clicking on views when loading
        chatLoadingLayout.setOnClickListener {
        }
    }

    //endregion

    //region ------------------- View Controlling --------------

    override fun showLoading(isLoading: Boolean) {
        chatLoadingLayout.visibility = if (isLoading) {
            // The toolbar and the loading layout are shown alternately, so the toolbar stays
            // hidden for the whole loading period.
            chatToolbar.visibility = View.GONE
            View.VISIBLE
        } else {
            chatToolbar.visibility = View.VISIBLE
            View.GONE
        }
    }

    override fun handleToolbarVerifiedIconVisibility(isVisible: Boolean) {
        chatToolbarVerifiedImageView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setToolbarTitle(title: String) {
        chatToolbarTitle.text = title
    }

    override fun handleToolbarRightButton(drawable: Drawable?) {
        chatToolbarRightImageView.setImageDrawable(drawable)
    }

    //endregion

    //region ------------------- Navigation --------------

    override fun goBack() = onBackPressed()

    override fun goToChannels() {
        // The members count is hidden on each switch, toward the list and toward a conversation
        // alike.
        chatToolbarMembersCount.visibility = View.GONE
        ChannelsListFragment::class.java.name.let { switchFragment(fragmentId = it, clazz = ChannelsListFragment::class.java) }
    }

    override fun goToMessages(channel: Channel, openedFromProfile: Boolean) {
        chatToolbarMembersCount.visibility = View.GONE
        ConversationFragment::class.java.name.let {
            switchFragment(
                fragmentId = it,
                clazz = ConversationFragment::class.java,
                channel = channel,
                isScreenOpenedFromProfile = openedFromProfile
            )
        }
    }

    /**
     * Won't add to back stack
     */
    private fun <T> switchFragment(fragmentId: String, clazz: Class<T>, channel: Channel? = null, isScreenOpenedFromProfile: Boolean = false) {
        // A ConversationFragment needs a channel; with a null channel or any other class the
        // result is null and no switch happens, so switchFragment(id,
        // ConversationFragment::class.java) without a channel leaves the current fragment in
        // place.
        val fragment: BaseFragment<*>? = when (clazz) {
            ChannelsListFragment::class.java -> {
                ChannelsListFragment()
            }
            ConversationFragment::class.java -> {
                channel?.let { ConversationFragment.newInstance(channel = it, openedFromProfile = isScreenOpenedFromProfile) }
            }
            else -> null
        }

        fragment?.let {
            // With addToBackStack false the back stack stays empty, which is why onBackPressed
            // picks the destination itself.
            super.switchFragment(
                fragment = it,
                container = R.id.chatFragmentContainer,
                addToBackStack = false,
                fragmentId = fragmentId,
                shouldSwitch = true
            )
        }
    }

    //endregion

    //region ------------------- Observers --------------

    companion object {
        const val CONVERSATION_TO_START_EXTRA = "CONVERSATION_TO_START"
    }

    private fun observeChannelLiveData() {
        // Null emissions are skipped, so each Channel from a sid lookup opens its conversation.
        viewModel.channelBySidLiveData.observeNonNull(this) { channel ->
            goToMessages(channel = channel)
        }
    }

    //endregion
}
