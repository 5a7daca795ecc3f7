/*
 * Runs one MediaPlayer that plays a list of URL strings and reports duration, video size, play
 * state, track changes, buffering and surface clearing to a bound client through callbacks the
 * client sets via the binder. Commands arrive from the bound client, from media session actions
 * passed in through onStartCommand, from audio focus changes and from call-state changes, and each
 * ends in the private play, pause, seek and skip helpers. Every track change goes through
 * setMediaPlayerDataSource, which prepares asynchronously, so starting or holding paused is
 * decided later in onPrepared. onCreate builds the handlers before onBind creates the player, and
 * release() leaves mediaPlayer null until initMediaPlayer runs again.
 */
package com.fenrera.mediaplayer.service

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.widget.RemoteViews

import com.fenrera.mediaplayer.data.PlaybackStatus
import com.fenrera.mediaplayer.handler.CallStateHandler
import com.fenrera.mediaplayer.handler.NotificationHandler
import com.fenrera.mediaplayer.handler.session.MediaSessionController
import com.fenrera.mediaplayer.handler.session.MediaSessionHandler

import java.io.FileNotFoundException
import java.io.IOException

/**
 * Registers itself as every MediaPlayer listener in initMediaPlayer and as the controller that
 * MediaSessionHandler drives.
 */
class MediaPlayerService : Service(), MediaPlayerListeners, MediaSessionController {

    /**
     * Null before onBind and after release(); every helper reaches it through ?. so calls made
     * while it is null do nothing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var notificationHandler: NotificationHandler
    private lateinit var callStateHandler: CallStateHandler
    private lateinit var mediaSessionHandler: MediaSessionHandler
    /**
     * Each callback stays null until the client sets it, and events fire only for callbacks that
     * are set.
     */
    private var mediaPlayerDurationCallback: ((milliSeconds: Int) -> Unit)? = null
    private var mediaPlayerVideoDimensionsCallback: ((width: Int, height: Int) -> Unit)? = null
    private var isPlayingCallback: ((isPlaying: Boolean) -> Unit)? = null
    private var onMediaSkippedCallback: ((position: Int) -> Unit)? = null
    private var onBufferingUpdateCallback: ((visibility: Int) -> Unit)? = null
    private var onClearSurfaceViewCallback: ((shouldWait: Boolean) -> Unit)? = null

    /**
     * Written only by pause() and read by resume(), so a call interruption resumes from the exact
     * millisecond it paused at.
     */
    private var mediaPlayerPosition: Int = 0
    /**
     * Only setDisplay assigns it, which is why onPrepared checks isInitialized before touching it.
     */
    private lateinit var mediaPlayerSurfaceHolder: SurfaceHolder

    private val iBinder = MediaPlayerBinder()

    private var playlist: List<String> = ArrayList()
    /**
     * Index into playlist of the loaded track, except after onPlayFromUri, which stores the given
     * position plus one.
     */
    private var currentPlaylistPosition: Int = 0
    /**
     * Set when onCompletion wraps past the last track; onPrepared reads it once and clears it, so
     * the reloaded first track is prepared but not started.
     */
    private var shouldPause: Boolean = false
    /**
     * Remembers whether a call stopped active playback, so the end of a call only resumes what the
     * call itself paused.
     */
    private var isPausedByCall: Boolean = false

    internal fun setMediaPlayerDurationCallback(mediaPlayerDurationCallback: (milliSeconds: Int) -> Unit) {
        this.mediaPlayerDurationCallback = mediaPlayerDurationCallback
    }

    internal fun setMediaPlayerIsPlayingCallback(isPlayingCallback: (isPlaying: Boolean) -> Unit) {
        this.isPlayingCallback = isPlayingCallback
    }

    internal fun setMediaPlayerOnMediaSkippedCallback(onMediaSkippedCallback: (position: Int) -> Unit) {
        this.onMediaSkippedCallback = onMediaSkippedCallback
    }

    internal fun setOnBufferingUpdateCallback(onBufferingUpdateCallback: (visibility: Int) -> Unit) {
        this.onBufferingUpdateCallback = onBufferingUpdateCallback
    }

    internal fun setOnClearSurfaceViewCallback(onClearSurfaceViewCallback: (shouldWait: Boolean) -> Unit) {
        this.onClearSurfaceViewCallback = onClearSurfaceViewCallback
    }

    internal fun setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback: (width: Int, height: Int) -> Unit) {
        this.mediaPlayerVideoDimensionsCallback = mediaPlayerVideoDimensionsCallback
    }

    internal fun setDisplay(surfaceHolder: SurfaceHolder) {

        mediaPlayerSurfaceHolder = surfaceHolder

        mediaPlayer?.setDisplay(surfaceHolder)
    }

    internal fun getCurrentPosition(): Int? = mediaPlayer?.currentPosition

    internal fun updateNotification(notificationView: RemoteViews, activity: Activity, shouldStartForeground: Boolean = false) {

        notificationHandler.updateNotification(notificationView, activity, shouldStartForeground)
    }

    /**
     * Creates a fresh player on each bind; absent extras fall back to -1 for the icon and request
     * code.
     */
    override fun onBind(intent: Intent): IBinder {

        initMediaPlayer()
        notificationHandler.initNotificationInfo(
                notificationIcon = intent.getIntExtra("NOTIFICATION_ICON_ID_EXTRA", -1),
                activityToOpenRequestCode = intent.getIntExtra("ACTIVITY_TO_START_EXTRA", -1),
                notificationPriority = 4
        )
        callStateHandler.startListeningToCallState()

        return iBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Focus changes are delivered to onAudioFocusChange on this service; on refusal stopSelf()
        // is requested but the intent is still handed to the media session.
        if (!AudioFocusManager.requestAudioFocus(this, this)) {

            // Could not get audio focus.
            stopSelf()
        }

        if (intent != null) {

            mediaSessionHandler.handleIncomingActions(intent)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Handlers are built here, before any bind, because onBind and onStartCommand use them at
     * once.
     */
    override fun onCreate() {

        super.onCreate()

        initNotificationHandler()
        initCallStateHandler()
        initMediaSessionHandler()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {

        super.onTaskRemoved(rootIntent)

        // Player is released before focus, notification, call listening and session are torn down;
        // onDestroy repeats the same order.
        release()

        AudioFocusManager.removeAudioFocus(this)
        notificationHandler.removeNotification()
        callStateHandler.stopListeningToCallState()
        mediaSessionHandler.release()

        stopSelf()

    }

    override fun onDestroy() {

        super.onDestroy()

        // After onTaskRemoved this runs again, and release() then does nothing because mediaPlayer
        // is already null.
        release()

        AudioFocusManager.removeAudioFocus(this)
        notificationHandler.removeNotification()
        callStateHandler.stopListeningToCallState()
        mediaSessionHandler.release()
    }

    /**
     * With three tracks at index 1, index 2 loads and plays; at index 2 it wraps to 0 with
     * shouldPause set, so track 0 loads paused. Either way the client receives the new index.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        onClearSurfaceViewCallback?.invoke(true)
        if (playlist.isNotEmpty() && currentPlaylistPosition + 1 <= playlist.lastIndex) {

            this.mediaPlayer = mediaPlayer
            setMediaPlayerDataSource(playlist[++currentPlaylistPosition])
        } else {

            currentPlaylistPosition = 0
            shouldPause = true
            if (playlist.isNotEmpty()) setMediaPlayerDataSource(playlist[currentPlaylistPosition])
        }
        onMediaSkippedCallback?.invoke(currentPlaylistPosition)
        Log.d("notification", "onCompletion - onMediaSkippedCallback")
    }

    /**
     * Duration and video size are reported on every prepare, before deciding whether to start.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {

        mediaPlayerDurationCallback?.invoke(mediaPlayer.duration)
        mediaPlayerVideoDimensionsCallback?.invoke(mediaPlayer.videoWidth, mediaPlayer.videoHeight)

        if (shouldPause) {
            shouldPause = false
            // Switching the surface format drops the last frame of the finished track while the
            // first track sits unstarted.
            if (this::mediaPlayerSurfaceHolder.isInitialized) {
                // Toggle the surface format to clear the last rendered frame
                mediaPlayerSurfaceHolder.setFormat(PixelFormat.TRANSPARENT)
                mediaPlayerSurfaceHolder.setFormat(PixelFormat.OPAQUE)
            }
            // A freshly prepared player is not playing, so pause() changes nothing and the track
            // simply stays at its start unstarted.
            pause()
            isPlayingCallback?.invoke(false)
        }
        else {
            onClearSurfaceViewCallback?.invoke(false)
            play()
        }
    }

    /**
     * Throws the failed player away, builds a new one and reloads the track at
     * currentPlaylistPosition.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {

        release()
        initMediaPlayer()
        if (playlist.isNotEmpty()) setMediaPlayerDataSource(playlist[currentPlaylistPosition])
        return false
    }

    override fun onInfo(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        // Reports the visibility of the buffering indicator
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> onBufferingUpdateCallback?.invoke(View.VISIBLE)
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> onBufferingUpdateCallback?.invoke(View.GONE)
        }
        return false
    }

    override fun onAudioFocusChange(focusChange: Int) {

        when (focusChange) {

            //resume playback
            AudioManager.AUDIOFOCUS_GAIN -> {

                // Full volume is restored here because the duck case lowers it to 0.1; with no
                // player a new empty one is created and nothing loads.
                val currentMediaPlayer = mediaPlayer

                if (currentMediaPlayer != null) {

                    play()
                    currentMediaPlayer.setVolume(1.0f, 1.0f)
                } else {

                    initMediaPlayer()
                }
            }

            //Lost focus for an unbounded amount of time: stop playback and release media player
            AudioManager.AUDIOFOCUS_LOSS -> {
                // After a permanent loss the player is null until focus is gained again.
                stop()
                release()
            }

            // Lost focus for a short time, but we have to stop playback. We don't release the media player because playback is likely to resume
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pause()

            // Lost focus for a short time, but it's ok to keep playing at an attenuated level
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {

                val currentMediaPlayer = mediaPlayer

                if (currentMediaPlayer != null) {

                    // Ducks only while playing, so a paused player keeps its volume.
                    if (currentMediaPlayer.isPlaying) currentMediaPlayer.setVolume(0.1f, 0.1f)
                }
            }
        }
    }

    override fun onPlay() {

        // Toggles rather than always playing, and touches the player only if the client set
        // isPlayingCallback; the notification shows PLAYING either way.
        isPlayingCallback?.let { playOrPause(it) }
        notificationHandler.updateNotification(PlaybackStatus.PLAYING)
    }

    override fun onPlayFromUri(uri: Uri?, playlistPosition: Int) {

        // With playlistPosition 2 the stored index becomes 3. A null uri reaches setDataSource as
        // the text "null" through Kotlin's nullable toString().
        currentPlaylistPosition = playlistPosition + 1
        onClearSurfaceViewCallback?.invoke(true)
        setMediaPlayerDataSource(uri.toString())
        notificationHandler.updateNotification(PlaybackStatus.PLAYING)
    }

    override fun onPause() {

        pause()
        notificationHandler.updateNotification(PlaybackStatus.PAUSED)
    }

    override fun onStop() {

        notificationHandler.removeNotification()
        release()
        stopSelf()
    }

    /**
     * fromSeekBar means an absolute position; otherwise position is an offset. At 58000 of 60000
     * ms, +5000 gives 63000 and skips forward; at 3000, -5000 gives -2000 and skips back; an
     * offset of 0 seeks in place.
     */
    override fun onSeekTo(position: Int, fromSeekBar: Boolean) {

        val currentMediaPlayer = mediaPlayer

        if (currentMediaPlayer != null) {

            when {
                fromSeekBar -> seek(position)
                position > 0 && currentMediaPlayer.currentPosition + position > currentMediaPlayer.duration -> {
                    Log.d("notification", "onSeekTo 1 - onMediaSkippedCallback")
                    onMediaSkippedCallback?.let { skipToNext(it) }
                }
                position < 0 && currentMediaPlayer.currentPosition + position < 0 -> {
                    Log.d("notification", "onSeekTo  2- onMediaSkippedCallback")
                    onMediaSkippedCallback?.let { skipToPrevious(it) }
                }
                else -> seek(currentMediaPlayer.currentPosition + position)
            }
        }
    }

    override fun onSkipToPrevious() {
        // Skips only when the client set onMediaSkippedCallback, yet the notification is updated
        // regardless.
        onMediaSkippedCallback?.let { skipToPrevious(it) }
        notificationHandler.updateNotification(PlaybackStatus.SKIP_TO_PREVIOUS)
    }

    override fun onSkipToNext() {
        onMediaSkippedCallback?.let { skipToNext(it) }
        notificationHandler.updateNotification(PlaybackStatus.SKIP_TO_NEXT)
    }

    /**
     * No-op bodies; the listeners exist only so that initMediaPlayer can register the service for
     * them.
     */
    override fun onBufferingUpdate(mediaPlayer: MediaPlayer, percent: Int) {
        Unit
    }

    override fun onSeekComplete(mediaPlayer: MediaPlayer) {
        Unit
    }

    private fun initNotificationHandler() {

        // Whatever notification the handler builds is used to put the service in the foreground.
        notificationHandler = NotificationHandler(this) {
            startForeground(NotificationHandler.NOTIFICATION_ID, it)
        }
    }

    private fun initCallStateHandler() {

        // A true value pauses playback, and false resumes, from the position saved by pause(), only
        // the playback that a call paused.
        callStateHandler = CallStateHandler(this) { shouldPause ->

            if (shouldPause) {
                // Once set, the flag stays true through repeated pause signals, so a second signal
                // while already paused does not lose the resume.
                isPausedByCall = isPausedByCall || mediaPlayer?.isPlaying == true
                pause()
            } else if (isPausedByCall) {
                isPausedByCall = false
                resume()
            }
        }
    }

    private fun initMediaSessionHandler() {

        mediaSessionHandler = MediaSessionHandler(this, this)
    }

    private fun initMediaPlayer() {

        // Registers this service for all six listeners on the new player.
        mediaPlayer = MediaPlayer()

        mediaPlayer?.apply {

            setOnCompletionListener(this@MediaPlayerService)
            setOnErrorListener(this@MediaPlayerService)
            setOnPreparedListener(this@MediaPlayerService)
            setOnBufferingUpdateListener(this@MediaPlayerService)
            setOnSeekCompleteListener(this@MediaPlayerService)
            setOnInfoListener(this@MediaPlayerService)
        }
    }

    /**
     * Needs a non-empty list, since index 0 of an empty list throws.
     */
    fun setPlaylistDataSource(playlist: List<String>) {

        this.playlist = playlist
        currentPlaylistPosition = 0
        onClearSurfaceViewCallback?.invoke(true)

        setMediaPlayerDataSource(this.playlist[currentPlaylistPosition])
    }

    private fun setMediaPlayerDataSource(mediaFileUrl: String) {

        // stop() then reset() bring the player back to idle so a new data source can be set in any
        // state.
        stop()
        mediaPlayer?.apply {

            reset()
            try {

                setAudioAttributes(AudioFocusManager.audioAttributes)
                setDataSource(mediaFileUrl)
                // Asynchronous, so playback starts only in onPrepared; on an exception the error
                // is logged, and only IllegalStateException tells the client playback stopped.
                prepareAsync()
            } catch (e: IllegalArgumentException) {

                Log.d(MediaPlayerService::class.java.simpleName, e.message ?: "")
            } catch (e: IllegalStateException) {

                Log.d(MediaPlayerService::class.java.simpleName, e.message ?: "")
                isPlayingCallback?.invoke(false)
            } catch (e: SecurityException) {

                Log.d(MediaPlayerService::class.java.simpleName, e.message ?: "")
            } catch (e: FileNotFoundException) {

                Log.e(MediaPlayerService::class.java.simpleName, e.message ?: "")
            } catch (e: IOException) {

                Log.e(MediaPlayerService::class.java.simpleName, e.message ?: "")
            }
        }
    }

    private fun stop() {

        // Inside apply this stop() is MediaPlayer.stop, called only while playing.
        mediaPlayer?.apply { if (isPlaying) stop() }
    }

    private fun play() {

        mediaPlayer?.apply { if (!isPlaying) start() }
    }

    private fun pause() {

        mediaPlayer?.apply {

            if (isPlaying) {

                pause()
                // pause() and currentPosition here belong to MediaPlayer, so the saved position is
                // the player's position at the moment it paused.
                mediaPlayerPosition = currentPosition
            }
        }
    }

    private fun playOrPause(isPlayingCallback: (isPlaying: Boolean) -> Unit) {

        mediaPlayer?.apply {

            // The callback gets the new state, the opposite of the current one, before the toggle
            // happens.
            isPlayingCallback.invoke(!isPlaying)

            if (isPlaying) {

                // Resolves to MediaPlayer.pause, so mediaPlayerPosition is not updated on this
                // path.
                pause()
            } else {

                play()
            }
        }
    }

    private fun resume() {

        mediaPlayer?.apply {

            if (!isPlaying) {

                // Seeks back to the position saved by pause() before starting again.
                seekTo(mediaPlayerPosition)
                start()
            }
        }
    }

    private fun seek(position: Int) {

        mediaPlayer?.apply { seekTo(position) }
    }

    /**
     * With three tracks at index 2 it wraps to 0 and plays it, since shouldPause is not set here.
     * With an empty list the index becomes 0, nothing loads, and the callback still gets 0.
     */
    private fun skipToNext(onMediaSkippedCallback: (position: Int) -> Unit) {

        if (playlist.isNotEmpty() && currentPlaylistPosition + 1 <= playlist.lastIndex) {

            setMediaPlayerDataSource(playlist[++currentPlaylistPosition])
        } else {

            currentPlaylistPosition = 0
            if (playlist.isNotEmpty()) setMediaPlayerDataSource(playlist[currentPlaylistPosition])
        }
        Log.d("notification", "skipToNext - onMediaSkippedCallback")
        onMediaSkippedCallback(currentPlaylistPosition)
    }

    private fun skipToPrevious(onMediaSkippedCallback: (position: Int) -> Unit) {

        // At index 0 the index stays 0 and the first track reloads from its start.
        if (playlist.isNotEmpty() && currentPlaylistPosition - 1 <= playlist.lastIndex && currentPlaylistPosition - 1 >= 0) {

            setMediaPlayerDataSource(playlist[--currentPlaylistPosition])
        } else {

            currentPlaylistPosition = 0
            if (playlist.isNotEmpty()) setMediaPlayerDataSource(playlist[currentPlaylistPosition])
        }
        Log.d("notification", "skipToPrevious - onMediaSkippedCallback")
        onMediaSkippedCallback(currentPlaylistPosition)
    }

    private fun release() {

        stop()
        // Setting the field to null afterwards keeps later ?. calls off the released instance.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Gives a client in the same process direct access to the service so it can set callbacks and
     * the display.
     */
    inner class MediaPlayerBinder : Binder() {

        internal fun getMediaPlayerService(): MediaPlayerService = this@MediaPlayerService
    }
}
