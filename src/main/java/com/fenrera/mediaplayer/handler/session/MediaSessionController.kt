/*
 * Receives transport events forwarded from the media session, with the playlist position and
 * seek-origin flag attached.
 */
package com.fenrera.mediaplayer.handler.session

import android.net.Uri

interface MediaSessionController {
    fun onPlayFromUri(uri: Uri?, playlistPosition: Int)
    fun onPlay()
    fun onPause()
    fun onStop()
    fun onSkipToNext()
    fun onSkipToPrevious()
    fun onSeekTo(position: Int, fromSeekBar: Boolean)
}
