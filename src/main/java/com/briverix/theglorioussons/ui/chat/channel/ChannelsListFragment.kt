/*
 * Shows the current user's chat channels in a list inside the chat screen and keeps that list
 * current from chat client events. Events from the activity-scoped ChatViewModel (joins,
 * additions, updates, deletions, invitations, and sync and connection changes) are passed on to
 * this fragment's ChannelsListViewModel. That view model's channel-list outcome then drives the
 * loading indicator and the adapter. Profile name and id from the view model set the toolbar title
 * and the user id handed to the adapter with each list. Tapping a joined channel opens its
 * messages through the host activity, while tapping any other channel asks to join it.
 */
package com.briverix.theglorioussons.ui.chat.channel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.chat.ChatActivityController
import com.briverix.theglorioussons.ui.chat.ChatViewModel
import com.briverix.theglorioussons.ui.chat.newchat.NewChatActivity
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.twilio.chat.Channel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChannelsListFragment : BaseFragment<ChannelsListViewModel>(ChannelsListViewModel::class) {

    /**
     * Assigned only when the host is a ChatActivity; otherwise any later use throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatActivityViewController: ChatActivityController.View
    private lateinit var chatActivityNavigationController: ChatActivityController.Navigation
    private var channelsListAdapter: ChannelsListAdapter? = null

    private var currentUserName: String? = null
    /**
     * Stays null until profileIdLiveData emits, so a list that arrives before the id is handed to
     * the adapter with a null id.
     */
    private var currentUserId: String? = null
    private val gsonUtils: GsonUtils by inject()
    private val activityViewModel: ChatViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channels, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the toolbar calls below and before any observer fires, since both use
        // the lateinit controllers.
        initChatController()
        initRecyclerViewAdapter()

        chatActivityViewController.apply {
            handleToolbarVerifiedIconVisibility(false)
            handleToolbarRightButton(
                ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_new_chat
                )
            )
        }
        viewModel.onViewCreated()

        // The click listener goes on a view owned by the activity's toolbar; if the activity or
        // that view is absent, no listener is set.
        activity?.findViewById<ImageView>(R.id.chatToolbarRightImageView)?.setOnClickListener {
            val intent = Intent(context, NewChatActivity::class.java)
            startActivity(intent)
        }


        // All observers use viewLifecycleOwner, so they detach when the view is destroyed and are
        // registered again when it is recreated.
        observeChatLiveData()
        observeChannelsLiveData()
    }

    /**
     * Runs every time the fragment returns to the foreground, for example after NewChatActivity
     * closes, so both the unconsumed list and the channel list are re-requested.
     */
    override fun onResume() {
        super.onResume()
        activityViewModel.apply {
            getUnconsumedChannelsList()
        }
        viewModel.refreshChannelsList()
    }

    private fun handleSuccessOutcome(data: List<ChannelModel>) {
        channelsListAdapter?.setData(data, currentUserId)
    }

    private fun initChatController() {
        // The cast yields null for any other host, and in that case both controllers are left
        // unassigned.
        val chatActivity = activity as? ChatActivity
        if (chatActivity != null) {
            chatActivityNavigationController = chatActivity
            chatActivityViewController = chatActivity
        }
    }

    private fun setToolbarTitle(title: String) {
        chatActivityViewController.setToolbarTitle(title)
    }

    private fun initRecyclerViewAdapter() {
        // The adapter reports taps through handleOnChannelClicked, so click handling stays in this
        // fragment.
        channelsListAdapter = ChannelsListAdapter(
            gsonUtils,
            this::handleOnChannelClicked
        )
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = channelsListAdapter
        }
    }

    private fun handleOnChannelClicked(channelModel: ChannelModel) {
        // Only a JOINED channel is opened; any other status, such as invited, leads to a join
        // request instead.
        if (channelModel.channelStatus == Channel.ChannelStatus.JOINED) {
            channelModel.getChannel(ChatCallbackListener({
                chatActivityNavigationController.goToMessages(it)
            }))
        } else {
            // The join result is not handled here; the list changes only when later events arrive
            // through the observers.
            channelModel.join(ChatStatusListener())
        }
    }

    private fun observeChatLiveData() {
        observeOnClientSynchronizationLiveData()
        observeOnChannelJoinedLiveData()
        observeOnChannelAddedLiveData()
        observeOnChannelUpdatedLiveData()
        observeOnChannelDeletedLiveData()
        observeOnChannelInvitedLiveData()
        observeOnChannelSynchronizationChangedLiveData()
        observeOnConnectionStateChangedLiveData()
    }

    private fun observeChannelsLiveData() {
        observeChannelsListLiveData()
        observeProfileNameLiveData()
        observeProfileIdLiveData()
        observeUnconsumedChannelsListLiveData()
    }

    private fun observeOnClientSynchronizationLiveData() {
        activityViewModel.onClientSynchronizationChangedLiveData.observeNonNull(
            viewLifecycleOwner
        ) {
            // A false value is ignored, so the list is reloaded only when synchronization reports
            // true.
            if (it) {
                viewModel.refreshChannelsList()
            }
        }
    }

    private fun observeOnChannelJoinedLiveData() {
        activityViewModel.onChannelJoinedLiveData.observeNonNull(viewLifecycleOwner) {
            // contentIfNotHandled hands the channel over only once, so re-attaching after the view
            // is recreated does not apply an already handled join again; the same holds for the
            // event observers below.
            it.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelJoined(channel)
            }
        }
    }

    private fun observeOnChannelAddedLiveData() {
        activityViewModel.onChannelAddedLiveData.observeNonNull(viewLifecycleOwner) {
            it.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelAdded(channel)
            }
        }
    }

    private fun observeOnChannelUpdatedLiveData() {
        activityViewModel.onChannelUpdatedLiveData.observeNonNull(viewLifecycleOwner) {
            it.contentIfNotHandled?.let { channelUpdate ->
                activityViewModel.addUnconsumedChannel(channelUpdate.channel)
                // The channel is marked unconsumed first, then updated in the list, and the
                // unconsumed list is re-queried last so the adapter receives the list that
                // includes this channel.
                viewModel.handleOnChannelUpdated(channelUpdate.channel, channelUpdate.reason)
                activityViewModel.getUnconsumedChannelsList()
            }
        }
    }

    private fun observeOnChannelDeletedLiveData() {
        activityViewModel.onChannelDeletedLiveData.observeNonNull(viewLifecycleOwner) {
            it.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelDeleted(channel)
            }
        }
    }

    private fun observeOnChannelInvitedLiveData() {
        activityViewModel.onChannelInvitedLiveData.observeNonNull(viewLifecycleOwner) {
            it.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelInvited(channel)
            }
        }
    }

    private fun observeOnChannelSynchronizationChangedLiveData() {
        activityViewModel.onChannelSynchronizationChangedLiveData.observeNonNull(viewLifecycleOwner) {
            // Unlike its neighbours, this one is not event-wrapped, so the latest channel is applied
            // again on every re-attach.
            viewModel.handleOnChannelSynchronizationChange(it)
        }
    }

    private fun observeOnConnectionStateChangedLiveData() {
        activityViewModel.onConnectionStateChangedLiveData.observeNonNull(viewLifecycleOwner) {
            // Only a true state triggers handling; false emissions are ignored.
            if (it) {
                viewModel.handleOnConnectionStateChange()
            }
        }
    }

    private fun observeChannelsListLiveData() {
        viewModel.channelsListLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let {
                // Any outcome other than Progress or Success is dropped without changing the
                // loading indicator.
                when (it) {
                    is Outcome.Progress -> {
                        chatActivityViewController.showLoading(it.loading)
                    }

                    is Outcome.Success -> {
                        // The loading indicator is cleared before the data is bound, so a Success
                        // hides any spinner left by an earlier Progress.
                        chatActivityViewController.showLoading(false)
                        handleSuccessOutcome(it.data)
                    }
                }
            }
        }
    }

    private fun observeProfileNameLiveData() {
        viewModel.profileNameLiveData.observeNonNull(viewLifecycleOwner) {
            currentUserName = it
            // Every emitted profile name replaces the toolbar title.
            setToolbarTitle(it)
        }
    }

    private fun observeProfileIdLiveData() {
        viewModel.profileIdLiveData.observeNonNull(viewLifecycleOwner) {
            currentUserId = it
        }
    }

    private fun observeUnconsumedChannelsListLiveData() {
        activityViewModel.unconsumedChannelsListLiveData.observeNonNull(viewLifecycleOwner) {
            // The unconsumed list reaches the adapter separately from the channel data, so the two
            // can arrive in either order.
            channelsListAdapter?.setUnconsumedChannelsList(it)
        }
    }
}
