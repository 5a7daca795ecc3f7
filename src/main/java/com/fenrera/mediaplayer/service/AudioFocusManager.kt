package com.fenrera.mediaplayer.service

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioAttributes.USAGE_MEDIA
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build

/**
 * Holds one cached focus request and the manager last fetched, so every caller shares this state.
 */
object AudioFocusManager {
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioManager: AudioManager? = null
    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(USAGE_MEDIA)
        .build()

    /**
     * Builds the focus request on first use and reuses it afterwards.
     */
    fun getAudioFocusRequest(listener: OnAudioFocusChangeListener): AudioFocusRequest =
        audioFocusRequest ?: AudioFocusRequest.Builder(AUDIOFOCUS_GAIN)
            .setOnAudioFocusChangeListener(listener)
            .setAudioAttributes(audioAttributes)
            .build()
            .also { audioFocusRequest = it }


    @SuppressLint("NewApi")
    internal fun requestAudioFocus(context: Context, listener: OnAudioFocusChangeListener): Boolean {
        // Kept so removeAudioFocus can reach the same manager; until this runs, removeAudioFocus
        // returns false.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val focusResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once until removeAudioFocus drops it, so only the listener
            // from the first call since then is attached.
            audioManager?.requestAudioFocus(getAudioFocusRequest(listener))
        } else {
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(
                listener,
                AudioManager.STREAM_MUSIC, AUDIOFOCUS_GAIN
            )
        }

        // A null result from a missing manager also counts as not granted.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focusResult
    }

    internal fun removeAudioFocus(listener: OnAudioFocusChangeListener): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons the same cached request object that was requested, so the pair matches,
            // then drops it so the next service's request carries that service as listener.
            (AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    audioManager?.abandonAudioFocusRequest(getAudioFocusRequest(listener)))
                .also { audioFocusRequest = null }
        } else {
            @Suppress("DEPRECATION")
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager?.abandonAudioFocus(listener)
        }
}
