/*
 * Splits the chat activity's contract into View, which covers the toolbar and the loading state,
 * and Navigation, which moves between the channel list and a conversation.
 */
package com.briverix.theglorioussons.ui.chat

import android.graphics.drawable.Drawable
import com.twilio.chat.Channel

interface ChatActivityController {

    interface View {

        fun showLoading(isLoading: Boolean)
        fun setToolbarTitle(title: String)
        fun handleToolbarRightButton(drawable: Drawable?)
        fun handleToolbarVerifiedIconVisibility(isVisible: Boolean)
    }

    interface Navigation {

        fun goBack()

        fun goToChannels()

        fun goToMessages(channel: Channel, openedFromProfile: Boolean = false)

    }
}
