/*
 * Hosts the group chat editing screen. It slides in from the bottom, passes the channel sid from
 * the launching intent to the view model, and shows either the group info fragment or the
 * add-members fragment in one container. Navigation and toolbar changes arrive through the
 * controller interfaces it implements. The back button goes from add-members to info before it
 * closes the screen.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.groupchat.edit.addmembers.AddNewMembersFragment
import com.briverix.theglorioussons.ui.chat.groupchat.edit.info.GroupChatInfoFragment
import com.briverix.theglorioussons.ui.publicprofile.PublicUserActivity

class EditGroupChatActivity : BaseViewModelActivity<EditGroupChatViewModel>(EditGroupChatViewModel::class),
    EditGroupChatActivityController.View, EditGroupChatActivityController.Navigation {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group_chat)
        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_stay)
        // This runs before the first fragment is attached, so the view model starts loading the
        // channel before either fragment exists.
        handleIncomingIntent(intent)

        navigateToGroupInfo()

        findViewById<ImageView>(R.id.editGroupChatToolbarBackIcon).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Back depends on the visible fragment type. Add-members returns to info, and info closes
        // with a slide-down exit that mirrors the slide-in. With any other fragment, or none,
        // nothing happens.
        when (supportFragmentManager.findFragmentById(R.id.editGroupChatFragmentContainer)) {
            is AddNewMembersFragment -> { navigateToGroupInfo() }
            is GroupChatInfoFragment -> {
                finish()
                overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_out_down)
            }
        }
    }

    override fun setToolbarTitle(title: String) {
        val toolbarTitle = findViewById<TextView>(R.id.editGroupChatToolbarTitle)
        toolbarTitle.text = title
    }

    override fun navigateToGroupInfo() {
        switchFragment(GroupChatInfoFragment::class.java.name, GroupChatInfoFragment::class.java)
    }

    override fun navigateToAddNewMembers() {
        switchFragment(AddNewMembersFragment::class.java.name, AddNewMembersFragment::class.java)
    }

    override fun navigateToPublicProfile(id: String) {
        val intent = Intent(this, PublicUserActivity::class.java)
        intent.putExtra("PUBLIC_USER_ID_EXTRA", id)
        startActivity(intent)
    }

    /**
     * A fresh instance is built only for the two known classes, with the class name passed as
     * fragmentId. Any other class yields null and leaves the container unchanged.
     */
    private fun <T> switchFragment(fragmentId: String, clazz: Class<T>) {
        val fragment: Fragment? = when(clazz) {
            GroupChatInfoFragment::class.java -> GroupChatInfoFragment()
            AddNewMembersFragment::class.java -> AddNewMembersFragment()
            else -> null
        }

        if (fragment != null) {
            switchFragment(fragment, R.id.editGroupChatFragmentContainer, false, fragmentId)
        }
    }

    private fun handleIncomingIntent(intent: Intent) {
        // Without this extra, neither the profile nor the channel is loaded. The profile is
        // requested first because the member list callback started by setChannel compares members
        // against currentUserId.
        if (intent.hasExtra("CHANNEL_EXTRA")) {
            val channelSid = intent.getStringExtra("CHANNEL_EXTRA")
            viewModel.setCurrentProfileIdAndName()
            viewModel.setChannel(channelSid)
        }
    }
}
