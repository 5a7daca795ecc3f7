/*
 * Sits between the media player screen and MediaPlayerController: most methods pass straight
 * through, and the controller's callbacks are turned into LiveData or plain function calls. For
 * is-playing, skip and clear-surface events, isResumed picks the route: LiveData while resumed,
 * and otherwise the function passed when registering. Duration and buffering events always go to
 * LiveData, and video dimensions always go to the passed function. Each set...Callback method must
 * be called for its events to be forwarded at all. setMediaPlayerData hands the controller a URL
 * list built from the MediaModel.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.app.Activity
import android.view.SurfaceView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.data.model.PlaylistItemModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.AUDIO_TYPE
import com.briverix.theglorioussons.util.VIDEO_TYPE
import com.fenrera.mediaplayer.MediaPlayerController

class MediaPlayerViewModel(private val mediaPlayerController: MediaPlayerController) : BaseViewModel() {

    /**
     * These fields are set only through postValue, so events may come from any thread. If several
     * values are posted before the main thread runs, only the latest is delivered.
     */
    private val mediaPlayerDurationLiveData = MutableLiveData<Int>()
    private val mediaPlayerIsPlayingLiveData = MutableLiveData<Boolean>()
    private val mediaPlayerOnMediaSkippedLiveData = MutableLiveData<Int>()
    private val mediaPlayerOnBufferingUpdateLiveData = MutableLiveData<Int>()
    private val mediaPlayerOnClearSurfaceViewLiveData = MutableLiveData<Boolean>()

    /**
     * Starts as true, so routed events go to LiveData until setIsResumed(false) is called.
     */
    private var isResumed = true
    /**
     * Starts as true, so clear-surface events pass through until setIsVideo(false) is called.
     */
    private var isVideo = true

    fun bindMediaPlayerService(onServiceConnected: () -> Unit) {
        mediaPlayerController.bindMediaPlayerService(onServiceConnected)
    }

    fun setupVideoView(surfaceView: SurfaceView) {
        mediaPlayerController.setupVideoView(surfaceView)
    }

    fun setMediaPlayerData(
        mediaModel: MediaModel,
        icon: Int,
        activityToOpenRequestCode: Int
    ) {
        // A null title is sent as an empty string. The URL list can be empty when the model has no
        // usable URLs.
        mediaPlayerController.setMediaFileData(
            mediaModel.title ?: "",
            getPlaylist(mediaModel),
            icon,
            activityToOpenRequestCode
        )
    }

    fun updateNotification(
        remoteView: MediaPlayerNotificationRemoteView,
        activity: Activity,
        shouldStartForeground: Boolean = false
    ) {
        mediaPlayerController.updateNotification(remoteView, activity, shouldStartForeground)
    }

    fun onPlay() {
        mediaPlayerController.play()
    }

    fun onSeekToPosition(position: Int) {
        mediaPlayerController.onSeekToPosition(position)
    }

    fun setMediaServiceBound(value: Boolean) {
        mediaPlayerController.setServiceBound(value)
    }

    fun setMediaPlayerDurationCallback() {
        mediaPlayerController.setMediaPlayerDurationCallback { duration ->
            mediaPlayerDurationLiveData.postValue(
                duration
            )
        }
    }

    fun setMediaPlayerIsPlayingCallback(isPlayingCallback: ((Boolean) -> Unit)) {
        // isResumed is read as each event arrives, not at registration, so setIsResumed changes
        // the route of later events without registering again.
        mediaPlayerController.setMediaPlayerIsPlayingCallback { isPlaying ->
            if (isResumed) {
                mediaPlayerIsPlayingLiveData.postValue(
                    isPlaying
                )
            } else isPlayingCallback(isPlaying)
        }
    }


    fun setMediaPlayerOnMediaSkippedCallback(mediaPlayerOnMediaSkippedCallback: ((Int) -> Unit)) {
        mediaPlayerController.setMediaPlayerOnMediaSkippedCallback { index ->
            if (isResumed) {
                mediaPlayerOnMediaSkippedLiveData.postValue(
                    index
                )
            } else mediaPlayerOnMediaSkippedCallback(index)
        }
    }

    fun setOnBufferingUpdateCallback() {
        mediaPlayerController.setOnBufferingUpdateCallback { visibility ->
            mediaPlayerOnBufferingUpdateLiveData.postValue(
                visibility
            )
        }
    }

    fun setOnClearSurfaceViewCallback(onClearSurfaceViewCallback: ((Boolean) -> Unit)) {
        // When isVideo is false, the event is dropped and reaches neither the LiveData nor the
        // passed function.
        mediaPlayerController.setOnClearSurfaceViewCallback { isClear ->
            if (isVideo) {
                if (isResumed) {
                    mediaPlayerOnClearSurfaceViewLiveData.postValue(
                        isClear
                    )
                } else onClearSurfaceViewCallback(isClear)
            }
        }
    }

    fun setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback: ((Int, Int) -> Unit)) {
        // This is not gated by isResumed, so dimensions always go straight to the passed function.
        mediaPlayerController.setMediaPlayerVideoDimensionsCallback { videoWidth, videoHeight ->
            mediaPlayerVideoDimensionsCallback(videoWidth, videoHeight)
        }
    }

    fun setIsResumed(value: Boolean) {
        isResumed = value
    }

    fun setIsVideo(isVideo: Boolean) {
        this.isVideo = isVideo
    }

    fun onSeekBarProgressChanged(progress: Int, fromUser: Boolean) {
        mediaPlayerController.onSeekBarProgressChanged(progress, fromUser)
    }

    /**
     * The position is passed through unchanged. It indexes the list built by getPlaylist, which
     * counts videoUrl when that was added.
     */
    fun playSpecific(url: String, position: Int) {
        mediaPlayerController.playSpecific(url, position)
    }

    fun isServiceBound(): Boolean = mediaPlayerController.isServiceBound()

    fun getMediaPlayerCurrentPosition(): Int? = mediaPlayerController.getCurrentPosition()

    fun getServiceClassName(): Class<*>? = mediaPlayerController.getServiceClassName()

    fun getMediaPlayerDurationLiveData(): LiveData<Int> = mediaPlayerDurationLiveData

    fun getMediaPlayerIsPlayingLiveData(): LiveData<Boolean> = mediaPlayerIsPlayingLiveData

    fun getMediaPlayerOnMediaSkippedLiveData(): LiveData<Int> = mediaPlayerOnMediaSkippedLiveData

    fun getMediaPlayerOnBufferingUpdateLiveData(): LiveData<Int> =
        mediaPlayerOnBufferingUpdateLiveData

    fun getMediaPlayerOnClearSurfaceViewLiveData(): LiveData<Boolean> =
        mediaPlayerOnClearSurfaceViewLiveData


    fun onDestroy() {
        // Destroys the controller first and then clears its bound flag, so later binding checks
        // see an unbound service.
        mediaPlayerController.onDestroy()
        mediaPlayerController.setServiceBound(false)
    }


    /**
     * Indices here are what playSpecific and skip events refer to. For video and audio types, videoUrl
     * comes first and null urls are skipped. With a videoUrl and two items, the list is [videoUrl,
     * url0, url1], so playlist item 0 sits at index 1.
     */
    private fun getPlaylist(mediaModel: MediaModel): List<String> {
        val list = arrayListOf<String>()
        // Only video and audio types put videoUrl first; other types contribute playlist URLs
        // only.
        if (mediaModel.type == VIDEO_TYPE || mediaModel.type == AUDIO_TYPE) {
            mediaModel.videoUrl?.let { list.add(it) }
        }
        // A null playlist adds nothing. Each item without a url is skipped, which moves every
        // later item down one index.
        mediaModel.playlist?.forEach { playlistItem ->
            playlistItem.url?.let { list.add(it) }
        }
        return list
    }

}
