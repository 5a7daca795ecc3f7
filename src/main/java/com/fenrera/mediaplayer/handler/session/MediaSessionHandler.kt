/*
 * Turns playback-action Intents into MediaSessionCompat transport-control calls and passes the
 * session's resulting callbacks on to a MediaSessionController. Commands make a round trip:
 * handleIncomingActions calls transportControls, the session invokes the callback installed in
 * init, and that callback calls the controller. The fromSeekBar field is the only state carried
 * across that trip. It is written before seekTo and read in onSeekTo, so a seek from another
 * controller reuses the last stored value.
 */
package com.fenrera.mediaplayer.handler.session

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

class MediaSessionHandler(context: Context, private val mediaSessionController: MediaSessionController) {
    private var mediaSessionCompat = MediaSessionCompat(context, MEDIA_PLAYER)
    /**
     * These controls belong to this session's own controller, so every call loops back into the
     * callback set in setMediaSessionCallback.
     */
    private var transportControls: MediaControllerCompat.TransportControls = mediaSessionCompat.controller.transportControls
    private var fromSeekBar: Boolean = false

    init {
        // The session is activated and given its callback at construction, and stays so until
        // release.
        mediaSessionCompat.isActive = true
        setMediaSessionCallback()
    }

    /**
     * Call this when playback ends. Afterwards this handler must not be used again.
     */
    internal fun release(){
        mediaSessionCompat.release()
    }

    // Returns null when a specific-play action carries no media URL
    internal fun handleIncomingActions(playbackAction: Intent): Unit? =
        when (playbackAction.action) {
            "com.fenrera.mediaplayer.ACTION_PLAY_SPECIFIC" -> {
                val mediaFileUrl = playbackAction.getStringExtra("MEDIA_FILE_URL")
                // The position defaults to 0 and is repackaged under the same key that
                // onPlayFromUri reads back.
                val playlistPosition = playbackAction.getIntExtra("PLAYLIST_POSITION_EXTRA", 0)
                if (mediaFileUrl != null) {
                    transportControls.playFromUri(
                            Uri.parse(mediaFileUrl),
                            Bundle().apply { putInt("PLAYLIST_POSITION_EXTRA", playlistPosition) }
                    )
                } else null
            }
            "com.fenrera.mediaplayer.ACTION_PLAY" -> transportControls.play()
            "com.fenrera.mediaplayer.ACTION_PAUSE" -> transportControls.pause()
            "com.fenrera.mediaplayer.ACTION_SEEK" -> {
                // Must be stored before seekTo, because the callback reads the field rather than
                // receiving the flag.
                fromSeekBar = playbackAction.getBooleanExtra("IS_FROM_SEEK_BAR_EXTRA", false)
                // An Int widened to Long here comes back unchanged from pos.toInt() in onSeekTo.
                // For example, 5000 returns as 5000.
                transportControls.seekTo(playbackAction.getIntExtra("SEEK_PROGRESS", 0).toLong())
            }
            "com.fenrera.mediaplayer.ACTION_STOP" -> transportControls.stop()
            "com.fenrera.mediaplayer.ACTION_NEXT" -> transportControls.skipToNext()
            "com.fenrera.mediaplayer.ACTION_PREVIOUS" -> transportControls.skipToPrevious()
            else -> Unit
        }

    private fun setMediaSessionCallback() {
        // Each override calls super and then forwards to the matching controller method, one to
        // one.
        mediaSessionCompat.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                super.onPlay()
                mediaSessionController.onPlay()
            }

            override fun onPlayFromUri(uri: Uri, extras: Bundle?) {
                super.onPlayFromUri(uri, extras)
                // Yields 0 when the key or the extras are missing, as for a play-from-URI that did
                // not come through handleIncomingActions.
                val playlistPosition = extras?.getInt("PLAYLIST_POSITION_EXTRA") ?: 0
                mediaSessionController.onPlayFromUri(uri, playlistPosition)
            }

            override fun onPause() {
                super.onPause()
                mediaSessionController.onPause()
            }

            override fun onStop() {
                super.onStop()
                mediaSessionController.onStop()
            }

            override fun onSeekTo(pos: Long) {
                super.onSeekTo(pos)
                mediaSessionController.onSeekTo(pos.toInt(), fromSeekBar)
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                mediaSessionController.onSkipToPrevious()
            }

            override fun onSkipToNext() {
                super.onSkipToNext()
                mediaSessionController.onSkipToNext()
            }

        })

    }

    companion object {
        /**
         * Tag used to identify this session.
         */
        private const val MEDIA_PLAYER = "MEDIA_PLAYER"
    }
}
