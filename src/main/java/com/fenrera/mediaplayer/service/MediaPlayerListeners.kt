/*
 * Gathers every MediaPlayer callback and the audio focus listener into one type, so one object can
 * handle all player events.
 */
package com.fenrera.mediaplayer.service

import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener

/**
 * An implementer also qualifies as the listener AudioFocusManager requests and abandons focus
 * with.
 */
interface MediaPlayerListeners :
        OnCompletionListener,
        OnPreparedListener,
        OnErrorListener,
        OnSeekCompleteListener,
        OnInfoListener,
        OnBufferingUpdateListener,
        OnAudioFocusChangeListener
