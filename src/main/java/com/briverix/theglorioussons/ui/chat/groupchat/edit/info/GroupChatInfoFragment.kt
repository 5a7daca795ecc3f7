/*
 * Shows a group chat's info screen: the chat name goes to the host activity's toolbar and the
 * members fill a RecyclerView. State comes from an EditGroupChatViewModel shared with the host
 * activity; onViewCreated asks it for the admin check and the chat name, then observes three
 * LiveData streams. Each admin result builds a fresh adapter, so member updates reach the list
 * only once an adapter exists, and onResume fetches the members again each time the screen comes
 * back.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivityController
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatViewModel
import com.briverix.theglorioussons.util.observeNonNull
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class GroupChatInfoFragment : Fragment() {

    /**
     * Fetched lazily through Koin and scoped to the host activity, so its state is shared with
     * that activity's other users of the view model.
     */
    private val activityViewModel: EditGroupChatViewModel by lazy { getSharedViewModel(EditGroupChatViewModel::class) }
    /**
     * Null until the admin LiveData first emits, and replaced on every later emission.
     */
    private var groupChatInfoAdapter: GroupChatInfoAdapter? = null

    /**
     * Both stay null if the host activity doesn't implement the interface, and every call through
     * them is then skipped.
     */
    private var viewController: EditGroupChatActivityController.View? = null
    private var navigationController: EditGroupChatActivityController.Navigation? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_group_chat_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set first so the observer callbacks below find the controllers in place.
        initActivityControllers()

        activityViewModel.checkIfIsGroupAdmin()
        activityViewModel.getGroupChatName()

        observeGroupChatNameLiveData()
        observeGroupChatMembersLiveData()
        observeIsGroupAdminLiveData()
    }

    //get new members every time the fragment resumes
    override fun onResume() {
        super.onResume()
        // Fetched here rather than in onViewCreated, so the list refreshes after returning from
        // the add-members or profile screens this fragment opens.
        activityViewModel.getGroupChatMembers()
    }

    /********* BASE FRAGMENT FUNCTIONS **********/

    private fun initActivityControllers() {
        viewController = activity as? EditGroupChatActivityController.View
        navigationController = activity as? EditGroupChatActivityController.Navigation
    }

    private fun initMembersListAdapter(groupAdminId: String?, isGroupAdmin: Boolean) {
        groupChatInfoAdapter = GroupChatInfoAdapter(
                groupAdminId,
                isGroupAdmin,
                { navigationController?.navigateToAddNewMembers() },
                { memberUid -> navigationController?.navigateToPublicProfile(memberUid) }
        )

        // requireView is valid here because this runs from an observer tied to viewLifecycleOwner;
        // each call sets a new layout manager and adapter.
        requireView().findViewById<RecyclerView>(R.id.groupChatInfoRecyclerView).run {
            layoutManager = LinearLayoutManager(context)
            adapter = groupChatInfoAdapter
        }
    }

    private fun observeGroupChatNameLiveData() {
        activityViewModel.getGroupChatNameLiveData().observeNonNull(viewLifecycleOwner) { groupChatName ->
            viewController?.setToolbarTitle(groupChatName)
        }
    }

    private fun observeGroupChatMembersLiveData() {
        activityViewModel.getGroupChatMembersLiveData().observeNonNull(viewLifecycleOwner) { members ->
            members?.let { groupChatInfoAdapter?.setData(it) }

        }
    }

    private fun observeIsGroupAdminLiveData() {
        // The value destructures into the admin's id and whether the current user is admin; each
        // emission rebuilds the adapter.
        activityViewModel.getGroupAdminLiveData().observeNonNull(viewLifecycleOwner) { (groupAdminId, isGroupAdmin) ->
            initMembersListAdapter(groupAdminId, isGroupAdmin)
        }
    }
}
