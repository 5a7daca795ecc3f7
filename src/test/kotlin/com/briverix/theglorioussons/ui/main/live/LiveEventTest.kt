/*
 * Checks the main screen's live button and what it opens, using the test backend and BackendServer
 * to set each channel as live or not. Each test writes the single "event" document of live_event
 * (or beta_live_event) with a channel id and price tier. It may also log a fan in to the streaming
 * service and grant channel access through the callable functions. launchMain builds MainActivity
 * with optional extras, and liveButton waits until the view model holds an ongoing-event value
 * before reading the button, so every assertion sees the finished event checks. The tests cover
 * the button's visibility and text per access case, the stream with its chat, the Play Billing
 * purchase path, the deep link and the chat-only event.
 */
package com.briverix.theglorioussons.ui.main.live

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.view.View
import android.widget.TextView
import com.briverix.stubserver.BackendServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.remote.response.TikiUserResponse
import com.briverix.theglorioussons.data.model.LiveVideoType
import com.briverix.theglorioussons.ui.livechat.LiveChatActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.fenrera.mediaplayer.service.MediaPlayerService
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.StreamingAccounts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveEventTest {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun liveButtonShowsTheBetaEventToBetaUsers() {
        // This fan has no grant for channel 40, so the beta event shows the buy-ticket text.
        fan("beta@fans.test", "beta")
        event("40", 1, collection = "beta_live_event")
        BackendServer.setLive("40", true, "https://stream.test/40.m3u8")

        val button = liveButton(launchMain { putExtra("EXTRA_IS_BETA_USER", true) })
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(context.getString(R.string.live_now_buy_ticket), button.text.toString())
    }

    @Test
    fun withAccessTheLiveButtonOpensTheStreamWithTheChat() {
        val user = fan("watch@fans.test", "watch")
        event("42", 1)
        BackendServer.setLive("42", true, "https://stream.test/42.m3u8")
        // Access is granted before the screen opens, so the first event check already finds it and
        // the button reads live_now.
        grant(user, "42")
        // Registers the player service binder before the activity binds to it.
        playerService()

        val activity = launchMain()
        val button = liveButton(activity)
        assertEquals(context.getString(R.string.live_now), button.text.toString())
        button.performClick()
        // The click loads the event info, whose videoUrl must be the one set for channel 42.
        TestBackend.awaitIdle { activity.mainViewModel.getLiveEventInfoLiveData().value != null }
        TestBackend.idle(1)

        assertEquals("https://stream.test/42.m3u8", activity.mainViewModel.getLiveEventInfoLiveData().value!!.videoUrl)
        assertTrue(activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.liveEventChatFragmentContainer) is LiveEventChatFragment)
        // Once the stream opens, the button hides.
        assertEquals(View.GONE, button.visibility)
        // Live mode: no seeking or skipping in the mini player.
        val controls = activity.findViewById<View>(R.id.mediaPlayerControlsLayout)
        assertEquals(View.GONE, controls.findViewById<View>(R.id.mediaPlayerSkipFwImage).visibility)
        assertEquals(View.GONE, controls.findViewById<View>(R.id.mediaPlayerSeekBar).visibility)
        // The chat shows with the player and goes in full screen.
        val player = activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView)
        // Measures and lays out the player at 1080 by 1920 so the chat container gets a real
        // height; unlaid-out views report height 0, and the check after full screen would then
        // pass whether or not the chat collapsed.
        fun chatHeight(): Int {
            player.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            player.layout(0, 0, 1080, 1920)
            return activity.findViewById<View>(R.id.liveEventChatFragmentContainer).height
        }
        assertTrue(chatHeight() > 0)
        player.findViewById<View>(R.id.mediaPlayerFullScreenIcon).performClick()
        TestBackend.idle(1)
        assertEquals(0, chatHeight())

        // A second main screen opened by the LIVE deep link opens the player and chat with no
        // click, because this fan already has access.
        val linked = launchMain { putExtra("DEEP_LINK_EXTRA", DeepLinkHandler.DeepLinkKeys.LIVE) }
        TestBackend.awaitIdle { linked.findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened }
        TestBackend.idle(1)
        assertTrue(linked.findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened)
        assertTrue(linked.supportFragmentManager.findFragmentById(R.id.liveEventChatFragmentContainer) is LiveEventChatFragment)
    }

    @Test
    fun withoutAccessTheLiveButtonStartsTheTicketPurchaseAndAGrantOpensTheEvent() {
        val user = fan("buy@fans.test", "buy")
        event("43", 2)
        BackendServer.setLive("43", true, "https://stream.test/43.m3u8")
        val activity = launchMain()
        val button = liveButton(activity)

        button.performClick()
        TestBackend.awaitIdle { activity.mainViewModel.getPriceTierLiveData().value != null }
        // The event's tier 2 maps to LIVE_2.
        assertEquals(LiveVideoType.LIVE_2, activity.mainViewModel.getPriceTierLiveData().value)
        // The first click has started exactly one billing client.
        assertEquals(1, billingClients())
        // Play answers that billing is unavailable: no product query, no purchase screen, no grant.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(StreamingAccounts.hasAccess(user.authKey, "43"))
        assertFalse(activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened)
        // A second click, with nothing bought in between, starts another billing client.
        button.performClick()
        TestBackend.awaitIdle { billingClients() == 2 }
        assertEquals(2, billingClients())

        // What handlePurchase runs once Play has consumed a purchase.
        activity.mainViewModel.onPaymentDone(user.id.toString(), user.authKey)
        // After onPaymentDone the wait flag is raised, the fan has access to channel 43, the wait
        // toast shows and the button turns to live_now.
        TestBackend.awaitIdle { activity.mainViewModel.getShowWaitingMessageLiveData().value == true }
        assertEquals(WAIT, ShadowToast.getTextOfLatestToast())
        assertEquals(context.getString(R.string.live_now), button.text.toString())
        assertTrue(StreamingAccounts.hasAccess(user.authKey, "43"))

        // A pending purchase shows the wait message instead of a new purchase.
        event("44", 1)
        BackendServer.setLive("44", true, "https://stream.test/44.m3u8")
        // The toast count before the click, so the wait below sees a new toast even though its
        // text equals the last one.
        val toasts = ShadowToast.shownToastCount()
        button.performClick()
        TestBackend.awaitIdle { ShadowToast.shownToastCount() > toasts }
        assertEquals(WAIT, ShadowToast.getTextOfLatestToast())
        // Still 2: the pending purchase stops a third billing client from starting.
        assertEquals(2, billingClients())
    }

    @Test
    fun liveButtonAccessBranches() {
        // Signed up without fan(), so no streaming user is stored and the button stays hidden.
        TestBackend.start()
        TestBackend.signUp("branches@fans.test", "branches")
        event("45", 1)
        BackendServer.setLive("45", true, "https://stream.test/45.m3u8")
        assertEquals("no key", View.GONE, liveButton(launchMain()).visibility)

        val user = fan("branches2@fans.test", "branches2")
        // With a stored streaming user but the channel not live, the button hides.
        BackendServer.setLive("45", false, "https://stream.test/45.m3u8")
        assertEquals("not live", View.GONE, liveButton(launchMain()).visibility)

        BackendServer.setLive("45", true, "https://stream.test/45.m3u8")
        val ticket = liveButton(launchMain())
        assertEquals("live without access", context.getString(R.string.live_now_buy_ticket), ticket.text.toString())

        grant(user, "45")
        val live = liveButton(launchMain())
        assertEquals("live with access", View.VISIBLE, live.visibility)
        assertEquals(context.getString(R.string.live_now), live.text.toString())

        // A channel id that does not parse as a number hides the button.
        event("not-a-number", 1)
        assertEquals("event id not a number", View.GONE, liveButton(launchMain()).visibility)

        // The chat-only event needs no grant for its channel to show live_now, and a click starts
        // LiveChatActivity instead of the player.
        event("chat-only", 1, chatOnly = true)
        val main = launchMain()
        val chatOnly = liveButton(main)
        assertEquals("chat only", context.getString(R.string.live_now), chatOnly.text.toString())
        chatOnly.performClick()
        TestBackend.awaitIdle { shadowOf(main).peekNextStartedActivity() != null }
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(LiveChatActivity::class.java.name, chat.component!!.className)

        // Building LiveChatActivity from the recorded intent shows the event's name in its toolbar
        // and hosts the same chat fragment.
        val liveChat = Robolectric.buildActivity(LiveChatActivity::class.java, chat).setup().get()
        assertEquals("Arena show", liveChat.findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
        assertTrue(liveChat.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) is LiveEventChatFragment)
    }

    private companion object {
        /**
         * Compared with the toast text character for character, so it must match the shown string
         * exactly.
         */
        const val WAIT = "Your purchase may take a while.Please wait."
    }

    /** Play Billing clients that have started a connection: each listens for Play's purchase updates. */
    private fun billingClients() = shadowOf(context).registeredReceivers
        .count { it.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED") }

    /** The player's service never connects here (a binder of another kind), so only the activity's side runs. */
    private fun playerService() {
        // Any bindService for this component gets this plain Binder back.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, MediaPlayerService::class.java), Binder())
    }

    /** Signs up a fan and logs them in to the video-streaming service, as LoginActivity keeps it. */
    private fun fan(email: String, username: String): TikiUserResponse {
        // Starts the backend before the sign-up, since the sign-up and the tikiLogin call both go
        // to it.
        TestBackend.start()
        val uid = TestBackend.signUp(email, username)
        // Reads .result from the Task right away, so the call must have completed by then; the
        // answer's id is cast to Int.
        val answer = FirebaseFunctions.getInstance().getHttpsCallable("tikiLogin")
            .call(hashMapOf("id" to uid, "email" to email)).result.data as Map<*, *>
        // Builds a status-200 response from the answer's id and api_auth_key; also() stores it in
        // TikiUserPref and still returns it.
        return TikiUserResponse(200, answer["id"] as Int, answer["api_auth_key"] as String)
            .also { TikiUserPref(context).setTikiUser(it) }
    }

    private fun grant(user: TikiUserResponse, channelId: String) {
        // The returned Task is not awaited here.
        FirebaseFunctions.getInstance().getHttpsCallable("tikiGrantPermission")
            .call(hashMapOf("user_id" to user.id.toString(), "channel_id" to channelId))
    }

    private fun event(channelId: String, priceTier: Long, chatOnly: Boolean = false, collection: String = "live_event") {
        // Merges into the one "event" document, so each call overwrites the last event's name,
        // channel, tier, chat id and chat-only flag while keeping any other fields.
        FirebaseFirestore.getInstance().collection(collection).document("event").set(
            hashMapOf("name" to "Arena show", "channelID" to channelId, "priceTier" to priceTier,
                "chatChannelId" to "chat", "isLiveChatOnly" to chatOnly), SetOptions.merge())
        // Lets the write settle before a screen reads the event.
        TestBackend.idle()
    }

    /**
     * The extras lambda runs on the intent before the activity is built and set up.
     */
    private fun launchMain(extras: Intent.() -> Unit = {}): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java).apply(extras))
            .setup().get()

    /** The live button once the event checks of the screen have come back. */
    private fun liveButton(activity: MainActivity): ExtendedFloatingActionButton {
        // Waits for a non-null ongoing-event value, then idles once more so that the button's
        // visibility and text reflect it.
        TestBackend.awaitIdle { activity.mainViewModel.getOngoingLiveEventLiveData().value != null }
        TestBackend.idle()
        return activity.findViewById(R.id.liveFloatingButton)
    }
}
