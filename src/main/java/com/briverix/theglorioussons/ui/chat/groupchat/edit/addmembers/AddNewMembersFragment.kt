/*
 * Lets the user search profiles and pick members to add to a group chat, using a view model shared
 * with the hosting activity. Typing a query asks the view model to search, and results come back
 * through its live data. Picked users are kept in selectedUsers and stay marked as picked across
 * searches. When the search bar is blank, the list shows only the picked users. The activity's
 * toolbar done text appears while at least one user is picked; tapping it passes the picks to the
 * view model and finishes the activity.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit.addmembers

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.chat.groupchat.GroupChatAdapter
import com.briverix.theglorioussons.ui.chat.groupchat.SearchUserModel
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivityController
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatViewModel
import com.briverix.theglorioussons.util.observeNonNull
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AddNewMembersFragment : Fragment() {

    /**
     * Stays null when the activity does not implement the interface, in which case setToolbarTitle
     * does nothing.
     */
    private var viewController: EditGroupChatActivityController.View? = null
    private var navigationController: EditGroupChatActivityController.Navigation? = null
    private var groupChatAdapter: GroupChatAdapter? = null
    /**
     * Scoped to the activity, so searches and added members go through the same instance the
     * activity holds.
     */
    private val activityViewModel by sharedViewModel<EditGroupChatViewModel>()
    /**
     * Picked users, matched by objectId. This list becomes the adapter data when the search bar is
     * blank, and it is handed to addNewMembers when done is tapped.
     */
    private val selectedUsers = mutableListOf<SearchUserModel>()

    private val searchBarTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Whitespace-only text counts as blank, so typing "  " hides the clear icon and shows the
        // picked users instead of starting a search.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.isNullOrBlank().not()) {
                requireView().findViewById<ImageView>(R.id.addNewMembersChatSearchClear)
                    .also { imageView -> imageView.visibility = View.VISIBLE }
                activityViewModel.searchProfile(s.toString())
            } else {
                requireView().findViewById<ImageView>(R.id.addNewMembersChatSearchClear)
                    .also { imageView -> imageView.visibility = View.INVISIBLE }
                groupChatAdapter?.setData(selectedUsers)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_new_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Controllers are attached before the title is set, because the title goes through
        // viewController. The adapter is created before observing, so search results always have a
        // list to land in.
        initActivityControllers()
        setToolbarTitle()
        initSearchBarView()
        initRecyclerViewAdapter()
        // Clearing the text triggers the watcher, which hides this icon and restores the
        // picked-user list.
        requireView().findViewById<ImageView>(R.id.addNewMembersChatSearchClear)?.setOnClickListener {
            requireView().findViewById<EditText>(R.id.addNewMembersSearchUserEditText).text?.clear()
        }
        // The done view is part of the activity layout rather than this fragment's, so it is
        // looked up through the activity.
        activity?.findViewById<TextView>(R.id.editGroupChatToolbarDoneTextView)?.setOnClickListener {
            activityViewModel.addNewMembers(selectedUsers)
            activity?.finish()
        }
        observeSearchLiveData()
    }

    private fun setToolbarTitle() {
        context?.let { safeContext ->
            viewController?.setToolbarTitle(safeContext.getString(R.string.add_new_members))
        }
    }

    private fun initSearchBarView() {
        requireView().findViewById<EditText>(R.id.addNewMembersSearchUserEditText).apply {
            addTextChangedListener(searchBarTextWatcher)
        }
    }

    private fun initActivityControllers() {
        viewController = activity as? EditGroupChatActivityController.View
        navigationController = activity as? EditGroupChatActivityController.Navigation
    }

    private fun initRecyclerViewAdapter() {
        groupChatAdapter = GroupChatAdapter { selectedUser ->
            val selectedUserAlreadySelected =
                selectedUsers.find { searchUserModel -> searchUserModel.objectId == selectedUser.objectId }
            // On a match by objectId, the stored instance is removed and the tapped one is
            // unmarked; otherwise the tapped user is marked and added.
            if (selectedUserAlreadySelected != null) {
                selectedUser.userSelected = false
                selectedUsers.remove(selectedUserAlreadySelected)
                if (selectedUserAlreadySelected == null) {
                    selectedUser.userSelected = true
                    selectedUsers.add(selectedUser)
                }
            } else {
                selectedUser.userSelected = true
                selectedUsers.add(selectedUser)
            }
            // While a query is shown, only the tapped row is refreshed, so the results stay in
            // place. With a blank bar, the list is replaced by the picks, so an unpicked user
            // drops out of view.
            if (requireView().findViewById<EditText>(R.id.addNewMembersSearchUserEditText).text?.let { editable ->
                    editable.isNullOrBlank().not()
                } == true) {
                groupChatAdapter?.updateItem(selectedUser)
            } else {
                groupChatAdapter?.setData(selectedUsers)
            }
            handleDoneTextViewVisibility(isVisible = selectedUsers.isNotEmpty())
        }
        requireView().findViewById<RecyclerView>(R.id.addNewMembersRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = groupChatAdapter
        }
    }

    private fun handleDoneTextViewVisibility(isVisible: Boolean) {
        activity?.findViewById<TextView>(R.id.editGroupChatToolbarDoneTextView)
            ?.visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    private fun observeSearchLiveData() {
        // A null contentIfNotHandled leaves the list unchanged. Each result whose objectId matches
        // a pick is swapped for that picked instance, so its mark shows and later taps change the
        // same object. Other results are copied with userSelected false. Example: picks [A] and
        // results [A', B] give [A, unmarked copy of B].
        activityViewModel.getSearchLiveData().observeNonNull(this) { searchUserResponseLiveData ->
            searchUserResponseLiveData.contentIfNotHandled?.let { searchUserResponseModelList ->
                groupChatAdapter?.setData(
                    searchUserResponseModelList.map { searchUserModel ->
                        selectedUsers.firstOrNull { selectedUser ->
                            selectedUser.objectId == searchUserModel.objectId
                        } ?: SearchUserModel(
                            name = searchUserModel.name,
                            email = searchUserModel.email,
                            username = searchUserModel.username,
                            photo = searchUserModel.photo,
                            objectId = searchUserModel.objectId,
                            verified = searchUserModel.verified,
                            userSelected = false
                        )
                    }
                )
            }

        }
    }
}
