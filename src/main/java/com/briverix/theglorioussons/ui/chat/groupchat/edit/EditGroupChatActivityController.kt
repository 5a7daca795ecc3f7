/*
 * Declares the edit screen's contracts: a View that sets the toolbar title, and a Navigation that
 * switches screens.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit

interface EditGroupChatActivityController {
    interface View {
        fun setToolbarTitle(title: String)
    }

    interface Navigation {
        fun navigateToGroupInfo()
        fun navigateToAddNewMembers()
        fun navigateToPublicProfile(id: String)
    }
}
