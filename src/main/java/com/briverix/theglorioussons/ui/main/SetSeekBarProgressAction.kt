/*
 * Refreshes the player's elapsed time, remaining time and seek bars from the view model's current
 * position, with duration in the same milliseconds.
 */
package com.briverix.theglorioussons.ui.main

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.util.player.milliSecondsToTimer

internal class SetSeekBarProgressAction(
    private val activity: MainActivity,
    private val duration: Int
): () -> Unit {

    override fun invoke() {
        // View updates are routed to the main thread, so invoke may be called from any thread.
        activity.runOnUiThread {
            val currentPosition =
                activity.mediaPlayerViewModel.getMediaPlayerCurrentPosition()

            // With no position available, nothing is updated.
            if (currentPosition != null) {
                // Seek bar progress is kept in seconds, the position in milliseconds
                activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView).apply {
                    // Example: position 125500 ms sets progress 125.
                    setMediaPlayerSeekBarProgress(currentPosition / 1000)
                    setMediaPlayerProgress(currentPosition.milliSecondsToTimer())
                }
                // Remaining time is duration minus position: 300000 and 125500 give 174500 ms
                // before formatting.
                activity.findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<TextView>(R.id.mediaPlayerTimerTextView).text = activity.getString(R.string.media_player_bw_duration, (duration - currentPosition).milliSecondsToTimer())
                // The controls layout's own seek bar gets the same seconds value.
                activity.findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress = currentPosition / 1000
            }
        }
    }
}
