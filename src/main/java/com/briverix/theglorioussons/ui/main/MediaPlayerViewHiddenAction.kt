/*
 * Tears down the media player: it closes any attached live chat, destroys the player view model,
 * removes the player fragment, hides the controls and clears the content padding the shown state
 * added.
 */
package com.briverix.theglorioussons.ui.main

import android.view.View
import android.widget.FrameLayout

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView

internal class MediaPlayerViewHiddenAction(
    private val mediaPlayerView: MediaPlayerView,
    private val activity: MainActivity
): () -> Unit {
    override fun invoke() {
        // The controller is only touched while the chat is attached.
        if (activity.isLiveChatAttached()) {
            activity.liveChatController.onCloseLiveChat()
        }
        activity.mediaPlayerViewModel.onDestroy()
        // Nothing is removed when no player fragment exists.
        activity.supportFragmentManager.findFragmentById(R.id.playerFragment)?.let { fragment ->
            activity.supportFragmentManager.beginTransaction()
                .remove(fragment)
                .commit()
        }

        // Posted, so the padding reset runs after this call finishes; it is skipped when the
        // controls layout is absent.
        activity.findViewById<View>(R.id.mediaPlayerControlsLayout)?.post {
            activity.findViewById<FrameLayout>(R.id.fragmentContainer)
                .setPadding(0, 0, 0, 0)
        }
        //Invalidate the view
        mediaPlayerView.invalidate()
        activity.findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.GONE
        activity.showNavigationBar()
        activity.showLiveButton(true)
        // Leaves the view in the non-live state for the next session.
        mediaPlayerView.setIsLiveEvent(false)
    }
}
