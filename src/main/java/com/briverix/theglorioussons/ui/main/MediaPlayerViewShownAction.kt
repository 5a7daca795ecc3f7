/*
 * Shows the media player controls, collapsing any attached live chat and padding the fragment
 * container so content stays above the controls.
 */
package com.briverix.theglorioussons.ui.main

import android.view.View
import android.widget.FrameLayout

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView

internal class MediaPlayerViewShownAction(
    private val mediaPlayerView: MediaPlayerView,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        // Collapsed rather than closed, so the chat survives.
        if (activity.isLiveChatAttached()) {
            activity.liveChatController.onLiveChatCollapsed()
        }

        // The posted block runs after visibility turns VISIBLE below; while GONE the layout's
        // height would be zero.
        activity.findViewById<View>(R.id.mediaPlayerControlsLayout)?.post {
            activity.findViewById<FrameLayout>(R.id.fragmentContainer)
                .setPadding(
                    0,
                    0,
                    0,
                    activity.findViewById<View>(R.id.mediaPlayerControlsLayout).height
                )
        }
        //Invalidate the view
        mediaPlayerView.invalidate()
        activity.findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.VISIBLE
        activity.showNavigationBar()
    }
}
