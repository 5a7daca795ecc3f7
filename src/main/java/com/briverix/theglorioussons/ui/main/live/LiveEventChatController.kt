/*
 * Callbacks that let a caller tell the live chat about full-screen and chat-panel changes.
 */
package com.briverix.theglorioussons.ui.main.live

interface LiveEventChatController {

    fun onEnterFullScreen()

    fun onExitFullScreen()

    fun onLiveChatExpanded()

    fun onLiveChatCollapsed()

    fun onCloseLiveChat()
}
