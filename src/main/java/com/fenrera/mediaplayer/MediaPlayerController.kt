/*
 * Drives a MediaPlayerService from the UI side. Each playback command goes out as an Intent
 * through startService, carrying an action string and extras. Binding gives direct access to the
 * service object for the playlist, display, position and callback registration. Call order
 * matters: setMediaFileData should come before bindMediaPlayerService, because the bind intent
 * carries the icon and request code and the connection reads the playlist. The flags
 * isServiceBound and isBindIssued, shared by the connection, the bind method and onDestroy, decide
 * whether to bind and whether to unbind.
 */
package com.fenrera.mediaplayer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.RemoteViews

import com.fenrera.mediaplayer.service.MediaPlayerService

class MediaPlayerController(private val context: Context) :
    IMediaPlayerController,
    SurfaceHolder.Callback {
    /**
     * Assigned only when onServiceConnected receives a MediaPlayerBinder; any direct call before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaPlayerService: MediaPlayerService
    private var isServiceBound: Boolean = false
    /**
     * Set when bindService is issued and cleared when onDestroy unbinds, whether or not the
     * connection has arrived or is still up.
     */
    private var isBindIssued: Boolean = false
    private var surfaceView: SurfaceView? = null
    private var holder: SurfaceHolder? = null
    private lateinit var mediaFileName: String
    private lateinit var playlist: List<String>
    private var onServiceConnected: (() -> Unit)? = null
    /**
     * Stays -1 unless setMediaFileData receives a non-null icon; it is sent to the service as
     * NOTIFICATION_ICON_ID_EXTRA.
     */
    private var mediaFileIcon: Int = -1
    private var activityToOpenRequestCode: Int = -1

    private val mediaPlayerServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            // Only the bound flag is cleared; isBindIssued stays set, so onDestroy still unbinds.
            isServiceBound = false
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A binder of another type is ignored, leaving the service unset and the bound flag
            // false.
            val binder = service as? MediaPlayerService.MediaPlayerBinder
            if (binder != null) {
                mediaPlayerService = binder.getMediaPlayerService()
                // The caller's callback runs before isServiceBound turns true, so isServiceBound()
                // still returns false inside it.
                onServiceConnected?.invoke()
                isServiceBound = true
                setupVideoView()
                // Reads the lateinit playlist, so setMediaFileData must have run before the
                // connection arrives.
                mediaPlayerService.setPlaylistDataSource(playlist)
            }
        }

        private fun setupVideoView() {
            if (this@MediaPlayerController::mediaPlayerService.isInitialized) {
                holder
            }
        }
    }

    override fun play() {
        val action = Intent(context, MediaPlayerService::class.java)
        action.action = "com.fenrera.mediaplayer.ACTION_PLAY"
        context.startService(action)
    }

    override fun playSpecific(url: String, playlistPosition: Int) {
        val action = Intent(context, MediaPlayerService::class.java)
        action.action = "com.fenrera.mediaplayer.ACTION_PLAY_SPECIFIC"
        action.putExtra("MEDIA_FILE_URL", url)
        action.putExtra("PLAYLIST_POSITION_EXTRA", playlistPosition)
        context.startService(action)
    }

    override fun pause() {
        val action = Intent(context, MediaPlayerService::class.java)
        action.action = "com.fenrera.mediaplayer.ACTION_PAUSE"
        context.startService(action)
    }

    override fun stop() {
        val action = Intent(context, MediaPlayerService::class.java)
        action.action = "com.fenrera.mediaplayer.ACTION_STOP"
        context.startService(action)
    }

    override fun skipToPrevious() {
        val action = Intent(context, MediaPlayerService::class.java)
        action.action = "com.fenrera.mediaplayer.ACTION_PREVIOUS"
        // Reading mediaFileName throws if setMediaFileData was never called; skipToNext has the
        // same precondition.
        action.putExtra("MEDIA_FILE_NAME", mediaFileName)
        context.startService(action)
    }

    override fun skipToNext() {
        val action = Intent(context, MediaPlayerService::class.java)
        action.action = "com.fenrera.mediaplayer.ACTION_NEXT"
        action.putExtra("MEDIA_FILE_NAME", mediaFileName)
        context.startService(action)
    }

    override fun seekToPosition(progress: Int, fromSeekBar: Boolean) {
        val action = Intent(context, MediaPlayerService::class.java)
        action.action = "com.fenrera.mediaplayer.ACTION_SEEK"
        action.putExtra("SEEK_PROGRESS", progress)
        // The extra is added only when true, so a call with false sends no IS_FROM_SEEK_BAR_EXTRA
        // at all.
        if (fromSeekBar)
            action.putExtra("IS_FROM_SEEK_BAR_EXTRA", fromSeekBar)
        context.startService(action)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {}
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Attaches the surface to the service only if the connection has already arrived.
        if (::mediaPlayerService.isInitialized) {
            mediaPlayerService.setDisplay(holder)
        }
    }

    /**
     * Overriding the flag changes whether bindMediaPlayerService binds.
     */
    fun setServiceBound(isServiceBound: Boolean) {
        this.isServiceBound = isServiceBound
    }

    fun isServiceBound(): Boolean {
        return isServiceBound
    }

    fun bindMediaPlayerService(onServiceConnected: () -> Unit) {
        this.onServiceConnected = onServiceConnected
        // Binding is skipped while the flag is true, so a repeated call only replaces the stored
        // callback.
        if (!isServiceBound) {
            val actionServiceBind = Intent(context, MediaPlayerService::class.java)
            actionServiceBind.putExtra("NOTIFICATION_ICON_ID_EXTRA", mediaFileIcon)
            actionServiceBind.putExtra(
                "ACTIVITY_TO_START_EXTRA",
                activityToOpenRequestCode
            )
            context.bindService(
                actionServiceBind,
                mediaPlayerServiceConnection,
                Context.BIND_AUTO_CREATE
            )
            isBindIssued = true
            // The same intent is also used to start the service, which the bind alone would not
            // do.
            context.startService(actionServiceBind)
        }
    }

    fun setMediaFileData(
        mediaFileName: String,
        playlist: List<String>,
        mediaFileIcon: Int? = null,
        activityToOpenRequestCode: Int = -1,
    ) {
        this.mediaFileName = mediaFileName
        this.playlist = playlist
        // A null icon keeps the previous value, while the request code is always overwritten, back
        // to -1 if omitted.
        mediaFileIcon?.let { this.mediaFileIcon = it }
        this.activityToOpenRequestCode = activityToOpenRequestCode
        // Before connection the playlist is only stored; onServiceConnected pushes it to the
        // service later.
        if (::mediaPlayerService.isInitialized && isServiceBound) {
            mediaPlayerService.setPlaylistDataSource(playlist)
        }
    }

    fun setupVideoView(surfaceView: SurfaceView) {
        this.surfaceView = surfaceView
        this.holder = surfaceView.holder
        // Registers this controller so that surfaceCreated can hand the new holder to the service.
        holder?.addCallback(this)
    }

    fun onSeekBarProgressChanged(progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Seek bar values are multiplied by 1000 before sending, so progress 5 is sent as
            // 5000. Changes not made by the user send nothing.
            seekToPosition(progress * 1000, true)
        }
    }

    fun onSeekToPosition(position: Int) {
        // The fromSeekBar argument falls back to the interface's default.
        seekToPosition(position)
    }

    fun getCurrentPosition(): Int? {
        // Like the callback setters below, this calls the service directly and throws if the
        // connection has not yet arrived.
        return mediaPlayerService.getCurrentPosition()
    }

    fun updateNotification(
        notificationView: RemoteViews,
        activity: Activity,
        shouldStartForeground: Boolean = false
    ) {
        mediaPlayerService.updateNotification(notificationView, activity, shouldStartForeground)
    }

    fun setMediaPlayerDurationCallback(mediaPlayerDurationCallback: (Int) -> Unit) {
        mediaPlayerService.setMediaPlayerDurationCallback(mediaPlayerDurationCallback)
    }

    fun setMediaPlayerIsPlayingCallback(isPlayingCallback: (Boolean) -> Unit) {
        mediaPlayerService.setMediaPlayerIsPlayingCallback(isPlayingCallback)
    }

    fun setMediaPlayerOnMediaSkippedCallback(onMediaSkippedCallback: (Int) -> Unit) {
        mediaPlayerService.setMediaPlayerOnMediaSkippedCallback(onMediaSkippedCallback)
    }

    fun setOnBufferingUpdateCallback(onBufferingUpdateCallback: (Int) -> Unit) {
        mediaPlayerService.setOnBufferingUpdateCallback(onBufferingUpdateCallback)
    }

    fun setOnClearSurfaceViewCallback(onClearSurfaceViewCallback: (Boolean) -> Unit) {
        mediaPlayerService.setOnClearSurfaceViewCallback(onClearSurfaceViewCallback)
    }

    fun setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback: (Int, Int) -> Unit) {
        mediaPlayerService.setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback)
    }

    fun getServiceClassName(): Class<out MediaPlayerService>? {
        // Returns null until the connection has delivered the service.
        return if (::mediaPlayerService.isInitialized) {
            mediaPlayerService.javaClass
        } else
            null
    }

    fun onDestroy() {
        // Android's unbindService throws when not bound, so the flag guards it and is cleared
        // first so a second call does nothing. A connection that has not arrived is unbound too.
        if (isBindIssued) {
            isBindIssued = false
            isServiceBound = false
            context.unbindService(mediaPlayerServiceConnection)
            // The service is asked to stop itself only if its connection ever arrived.
            if (::mediaPlayerService.isInitialized) mediaPlayerService.stopSelf()
        }
    }
}
