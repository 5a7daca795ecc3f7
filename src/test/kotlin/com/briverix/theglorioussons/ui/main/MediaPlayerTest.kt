/*
 * Plays a feed video through MainActivity's MediaPlayerView and MediaPlayerService. It checks the
 * controls, moving through the playlist, the player's view states, the foreground notification,
 * audio focus, phone calls and teardown. openVideoFromTheMediaTab declares the service component
 * unbindable, and connectService then does the binding by hand. It builds the service from the
 * bind intent, hands its binder to the app's last connection and sends a start command. Later
 * service intents from the app or notification buttons reach the service only through deliver().
 * ShadowMediaPlayer's create listener keeps the newest MediaPlayer in player, and each source is
 * registered with a duration so its position advances as the scheduler runs.
 */
package com.briverix.theglorioussons.ui.main

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.fenrera.mediaplayer.service.MediaPlayerService
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPlayerTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Not every test path creates the service, so tearDown checks isInitialized before destroying
     * it.
     */
    private lateinit var service: ServiceController<MediaPlayerService>
    /**
     * Set by the create listener to the most recently created MediaPlayer. It stays null until one
     * exists, so the !! uses must follow a play.
     */
    private var player: MediaPlayer? = null
    /**
     * Incremented before each startCommand, so every command gets a distinct id starting at 1.
     */
    private var startId = 0
    /**
     * The download URL of feed/video.mp4, assigned in openVideoFromTheMediaTab.
     */
    private lateinit var videoUrl: String

    @Before
    fun setUp() {
        TestBackend.start()
        // Unbinding will not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Registered before any player is made, so the first MediaPlayer the service creates is
        // caught.
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
        // MediaInfo takes a duration in milliseconds and a preparation delay. Both tracks last 30
        // s, the live source 600 s, and none waits to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_A), MediaInfo(30_000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_B), MediaInfo(30_000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), MediaInfo(600_000, 0))
    }

    @After
    fun tearDown() {
        // service.destroy() runs only when a test got as far as building the service.
        if (::service.isInitialized) service.destroy()
        stopKoin()
    }

    @Test
    fun feedItemPlaysInTheBoundServiceWithItsControlsAndPlaylist() {
        openVideoFromTheMediaTab("play@test.com")
        val view = activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("Video", view.findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).text)
        // The player is fed the resolved download URL, not the Storage path.
        assertEquals(DataSource.toDataSource(videoUrl), shadowOf(player).dataSource)
        assertTrue(player!!.isPlaying)
        // 60_000 ms registered for the video shows as a total of 1:00.
        assertEquals("1:00", view.findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text)

        // The seek bar and time texts follow the position, refreshed by SeekBarScheduler.
        TestBackend.idle(10)
        // The mini bar is found from the activity; the full-screen times are found inside view.
        val miniBar = activity.findViewById<View>(R.id.mediaPlayerControlsLayout)
        // awaitIdle runs until the mini bar's progress reaches 10, matching the 0:10 shown in the
        // full view.
        TestBackend.awaitIdle { miniBar.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress == 10 }
        assertEquals(10, miniBar.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress)
        // Remaining time is shown negative: 60 s minus 10 s gives -0:50. -0:49 is accepted as
        // well, allowing for one second of drift.
        assertTrue(miniBar.findViewById<TextView>(R.id.mediaPlayerTimerTextView).text in listOf("-0:50", "-0:49"))
        assertEquals("0:10", view.findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).text)
    }

    @Test
    fun skippingPastTheEndOrStartMovesThroughThePlaylistAndTheEndWrapsPaused() {
        openVideoFromTheMediaTab("skip@test.com")
        val title = activity.findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<TextView>(R.id.mediaPlayerMediaTitleTextView)
        // Robolectric's media session does not relay transport controls, so the service gets the
        // session's callbacks as the session would hand them on.
        val session = service.get()

        // At about 50 s into the 60 s video, a 15 s skip forward passes the end, so playback moves
        // to Track A.
        TestBackend.idle(50)
        session.onSeekTo(15_000, false)
        TestBackend.idle()
        assertEquals(DataSource.toDataSource(TRACK_A), shadowOf(player).dataSource)
        assertEquals("Track A", title.text)
        // About 5 s into Track A, a 15 s skip back passes its start, so playback returns to the
        // video.
        TestBackend.idle(5)
        session.onSeekTo(-15_000, false)
        TestBackend.idle()
        assertEquals(DataSource.toDataSource(videoUrl), shadowOf(player).dataSource)
        assertEquals("Video", title.text)

        // onPause and onPlay each take effect once idle() has run.
        session.onPause()
        TestBackend.idle()
        assertFalse(player!!.isPlaying)
        session.onPlay()
        TestBackend.idle()
        assertTrue(player!!.isPlaying)

        // The last item ends: the player goes back to the first one, paused.
        session.onPlayFromUri(android.net.Uri.parse(TRACK_B), 1)
        // Track B is the last playlist item. Once its 30 s pass, playback wraps to the first item,
        // the video, and stays paused.
        TestBackend.idle()
        assertEquals(DataSource.toDataSource(TRACK_B), shadowOf(player).dataSource)
        TestBackend.idle(31)
        assertEquals(DataSource.toDataSource(videoUrl), shadowOf(player).dataSource)
        assertFalse(player!!.isPlaying)
    }

    @Test
    fun playerCollapsesClosesGoesFullScreenAndHonoursTheKeyboard() {
        openVideoFromTheMediaTab("view@test.com")
        val view = activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView)
        val miniBar = activity.findViewById<View>(R.id.mediaPlayerControlsLayout)

        // Full screen: landscape without the status bar; Back returns to portrait.
        click(view, R.id.mediaPlayerFullScreenIcon)
        // The full screen icon switches to landscape and sets FLAG_FULLSCREEN. Back then returns
        // to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        activity.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The controls sit below the top controls again, as after the full screen icon.
        val controls = view.findViewById<View>(R.id.mediaPlayerControlsLayout).layoutParams as ConstraintLayout.LayoutParams
        // After leaving full screen, the controls are constrained below the top controls layout
        // again.
        assertEquals(R.id.mediaPlayerTopControlsLayout, controls.topToBottom)

        // With the keyboard up, the collapse icon only closes the keyboard.
        val root = activity.findViewById<View>(R.id.rootLayout)
        // A root measured 10 px tall, far shorter than the display, is read as the keyboard being
        // open.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        click(view, R.id.mediaPlayerCollapseImage)
        TestBackend.idle(1)
        // The mini bar stays gone, so the collapse icon did not collapse the player.
        assertEquals(View.GONE, miniBar.visibility)
        // Measuring at the full display height signals that the keyboard has closed again.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(activity.windowManager.defaultDisplay.height, View.MeasureSpec.EXACTLY))

        // Back collapses the player into the mini bar; tapping the bar expands it again.
        activity.onBackPressed()
        // Back with the player expanded collapses it into the mini bar.
        TestBackend.idle(1)
        assertEquals(View.VISIBLE, miniBar.visibility)
        // Tapping the mini bar expands the player again, and the collapse icon brings the bar
        // back.
        miniBar.performClick()
        TestBackend.idle(1)
        assertEquals(View.GONE, miniBar.visibility)
        click(view, R.id.mediaPlayerCollapseImage)
        TestBackend.idle(1)
        assertEquals(View.VISIBLE, miniBar.visibility)

        // Close: the service is unbound and stops, the mini bar goes.
        miniBar.performClick()
        // The player is expanded first, because the close icon is tapped in the full view.
        TestBackend.idle(1)
        click(view, R.id.mediaPlayerCloseImage)
        TestBackend.idle(1)
        assertFalse(view.isMediaPlayerOpened)
        assertEquals(View.GONE, view.visibility)
        assertEquals(View.GONE, miniBar.visibility)
        // Closing the player makes the service call stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // Opened again and closed before the service connects: the binding is released too.
        activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).getChildAt(0).performClick()
        // The close icon is tapped before connectService, so the service has not connected yet.
        view.findViewById<View>(R.id.mediaPlayerCloseImage).performClick()
        TestBackend.idle(1)
        // No connection is left bound after closing early.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun notificationControlsPlaybackAndLiveEventsHaveNoSkipButtons() {
        openVideoFromTheMediaTab("notify@test.com")
        // The service runs in the foreground with notification id 101, and the notification shows
        // the title and now_playing.
        assertEquals(101, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("Video", notificationText(R.id.premiumTitle))
        assertEquals(activity.getString(R.string.now_playing), notificationText(R.id.statusTextView))
        // The notification's content intent reopens MainActivity with
        // OPENED_FROM_NOTIFICATION_EXTRA set to true.
        val content = shadowOf(shadowOf(notificationManager()).getNotification(101)!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, content.component!!.className)
        assertTrue(content.getBooleanExtra("OPENED_FROM_NOTIFICATION_EXTRA", false))
        // The play button toggles through the session's onPlay, handed on directly here.
        TestBackend.idle(5)
        // onPlay while playing pauses, and the notification switches to paused.
        service.get().onPlay()
        TestBackend.idle()
        assertEquals("Video", notificationText(R.id.premiumTitle))
        assertEquals(activity.getString(R.string.paused), notificationText(R.id.statusTextView))

        // Opens a type 3 item whose source is LIVE. deliver() hands the resulting start intent to
        // the service.
        activity.openMedia(MediaModel(null, null, null, null, null, "Live show", "3", null, null, LIVE), true)
        deliver()
        assertEquals(DataSource.toDataSource(LIVE), shadowOf(player).dataSource)
        val live = appliedNotification()
        assertEquals("Live show", live.findViewById<TextView>(R.id.premiumTitle).text)
        // For the live item the notification layout has neither the forward nor the backward
        // button.
        assertNull(live.findViewById<View>(R.id.playerForward))
        assertNull(live.findViewById<View>(R.id.playerBackward))
    }

    @Test
    fun focusLossAndCallsPauseAndTheServiceStopsWhenFocusIsRefused() {
        openVideoFromTheMediaTab("focus@test.com")
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // The listener of the service's last focus request; calling it directly acts as the
        // system's focus change.
        val focus = audio.lastAudioFocusRequest.listener
        TestBackend.idle(5)

        // A transient focus loss pauses playback and a gain resumes it, both without idle().
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player!!.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player!!.isPlaying)

        val phone = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // A ringing call pauses playback and a return to idle resumes it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        TestBackend.idle()
        assertFalse(player!!.isPlaying)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        TestBackend.idle()
        assertTrue(player!!.isPlaying)
        // An answered call resumes too.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        // Answering a ringing call keeps playback paused until the call ends.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100")
        TestBackend.idle()
        assertFalse(player!!.isPlaying)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        TestBackend.idle()
        assertTrue(player!!.isPlaying)

        // Closed, stopped and opened again, the player's new service gets the focus changes.
        click(activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView), R.id.mediaPlayerCloseImage)
        TestBackend.idle(1)
        // Destroying the old service lets the next connectService build a new one.
        service.destroy()
        activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).getChildAt(0).performClick()
        connectService()
        // The new service is the listener of the newest focus request, compared by identity.
        assertTrue(audio.lastAudioFocusRequest.listener === service.get())

        // When the next focus request fails, pressing play makes the service stop itself.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        click(activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView), R.id.mediaPlayerPlayButton)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // Removing the task stops the playback and its notification.
        service.get().onTaskRemoved(null)
        // Removing the task releases the player, leaving it in END, and removes notification 101.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertNull(shadowOf(notificationManager()).getNotification(101))
    }

    /** Signs in, seeds a video feed item with a two-track playlist, and opens it from the Media tab. */
    private fun openVideoFromTheMediaTab(email: String) {
        TestBackend.signUp(email, email.substringBefore("@"))
        // The photo is uploaded too, because the feed item's photo path must also resolve.
        videoUrl = store("feed/video.mp4")
        store("feed/photo.jpg")
        // The video's download URL gets a 60 s duration, which the time texts and skips rely on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), MediaInfo(60_000, 0))
        // Two audio tracks make up the item's playlist, stored in its playlist field.
        val tracks = listOf(
            mapOf("title" to "Track A", "subtitle" to "Side A", "url" to TRACK_A, "video" to false),
            mapOf("title" to "Track B", "subtitle" to "Side B", "url" to TRACK_B, "video" to false))
        FirebaseFirestore.getInstance().collection("feeds").document("video").set(mapOf("date" to "2020-05-01T10:00:00.000Z",
            "photo" to "feed/photo.jpg", "video" to "feed/video.mp4", "text" to "text", "title" to "Video", "type" to "3",
            "width" to 100L, "height" to 100L, "playlist" to tracks), SetOptions.merge())
        // With the component unbindable, connectService must build the service and deliver its
        // binder by hand.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, MediaPlayerService::class.java))

        val intent = Intent(app, MainActivity::class.java).putExtra(LoginActivity.EXTRA_IS_BETA_USER, false)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestBackend.idle()
        activity.findViewById<View>(R.id.navigationItemMedia).performClick()
        TestBackend.idle()
        val list = activity.findViewById<RecyclerView>(R.id.mediaRecyclerView)
        // Children exist only after measure and layout, which getChildAt below depends on.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        TestBackend.idle()
        // Child 0 is the video item, the only feed document this helper writes.
        list.getChildAt(0).performClick()
        connectService()
    }

    /** Plays the system's part: creates the service the app binds, hands its binder to the app's connection. */
    private fun connectService() {
        // Reads the next intent on the application's started-service queue and asserts that it
        // targets MediaPlayerService.
        val bind = shadowOf(app).nextStartedService
        assertEquals(MediaPlayerService::class.java.name, bind.component!!.className)
        service = Robolectric.buildService(MediaPlayerService::class.java, bind).create()
        val binder = service.get().onBind(bind)
        // The binder goes to the connection bound most recently, the one made when the item was
        // opened.
        shadowOf(app).boundServiceConnections.last().onServiceConnected(bind.component, binder)
        // Delivers the start command after the connection, with a new startId.
        service.withIntent(bind).startCommand(0, ++startId)
        TestBackend.idle()
    }

    /** Hands the service every intent the app (or a notification button) started it with. */
    private fun deliver() {
        // Drains the application's started-service queue; nextStartedService returns null once it
        // is empty.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service.withIntent(intent).startCommand(0, ++startId)
        }
        TestBackend.idle()
    }

    private fun click(parent: View, id: Int) {
        // Every click through this helper is followed by deliver(), so service intents from the
        // click reach the service.
        parent.findViewById<View>(id).performClick()
        deliver()
    }

    private fun notificationManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Inflates the RemoteViews of notification 101 into a throwaway FrameLayout so its text views
     * can be read; !! throws if the notification is gone.
     */
    private fun appliedNotification(): View =
        shadowOf(notificationManager()).getNotification(101)!!.contentView.apply(app, FrameLayout(app))

    private fun notificationText(id: Int) = appliedNotification().findViewById<TextView>(id).text.toString()

    /** Uploads a file to the Storage stand-in and returns its download URL. */
    private fun store(path: String): String {
        val file = File.createTempFile("media", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val ref = FirebaseStorage.getInstance().reference.child(path)
        ref.putFile(android.net.Uri.fromFile(file))
        return ref.downloadUrl.result.toString()
    }

    companion object {
        /**
         * These URLs are registered with durations in setUp before any test plays them.
         */
        private const val TRACK_A = "https://cdn.test/a.mp3"
        private const val TRACK_B = "https://cdn.test/b.mp3"
        private const val LIVE = "https://cdn.test/live.m3u8"
    }
}
