/*
 * Robolectric tests that hand RemoteMessages straight to CloudMessagingService.onMessageReceived
 * and inspect the effects. These are unread channel sids in ChatUnconsumedMessagesPref,
 * new-message local broadcasts collected by the receiver registered in setUp, and the posted
 * notifications with their content intents. Chat pushes carry channel_sid, body and type and go to
 * the BlackBoxChat channel, opening SplashActivity with C_SID. Pushes with a screen key and a
 * notification go to BlackBox and open MainActivity with a deep link key, or SplashActivity with
 * the raw key while the app is in the background. The last test runs RegistrationIntentService and
 * checks that the token reaches the chat client.
 */
package com.briverix.theglorioussons.util.chat

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.splash.SplashActivity
import com.briverix.theglorioussons.util.chat.service.CloudMessagingService
import com.briverix.theglorioussons.util.chat.service.RegistrationIntentService
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChatPushTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each read wraps the current application's notification manager in a fresh shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Every new-message broadcast received during a test, in order.
     */
    private val broadcasts = mutableListOf<Intent>()

    @After
    fun tearDown() = stopKoin()

    /**
     * Registered before each test, for the new-message action only, on the application's
     * LocalBroadcastManager.
     */
    @Before
    fun setUp() = LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts += intent
        }
    }, IntentFilter("Blackbox.ACTION_NEW_MESSAGE"))

    private fun push(data: Map<String, String>, notification: RemoteMessage.Notification? = null) {
        // A new service instance is built for each push and its handler is called directly.
        Robolectric.buildService(CloudMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage("fcm", data, notification))
        TestBackend.idle()
    }

    /**
     * A chat push whose body has the form "Author: text".
     */
    private fun chat(sid: String, body: String) = mapOf("channel_sid" to sid, "body" to body, "type" to "new_message")

    @Test
    fun aChatPushMarksTheChannelUnreadAndPostsANotificationThatOpensTheConversation() {
        push(chat("CH1", "Bob: see you at the show"))

        assertEquals(listOf("CH1"), KoinJavaComponent.get(ChatUnconsumedMessagesPref::class.java).getUnconsumedChannelSids())
        assertEquals(1, broadcasts.size)
        assertTrue(broadcasts[0].getBooleanExtra("EXTRA_CHANNEL_UPDATED", false))
        val notification = notifications.getNotification(0)
        assertEquals("BlackBoxChat", notification.channelId)
        val content = notification.contentView.apply(app, FrameLayout(app))
        // The title is built from the part of the body before the first colon.
        assertEquals("New message from Bob", content.findViewById<TextView>(R.id.newMessageTextView).text.toString())
        assertEquals("see you at the show", content.findViewById<TextView>(R.id.messageTextView).text.toString())
        // Tapping the notification goes through the splash screen and carries the channel sid.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, open.component!!.className)
        assertEquals("CH1", open.getStringExtra("C_SID"))

        push(chat("CH5", "Cid: yo"))
        assertEquals("CH5", shadowOf(notifications.getNotification(0).contentIntent).savedIntent.getStringExtra("C_SID"))

        // The text runs from the first colon to the end; an empty text stays empty.
        val text = { notifications.getNotification(0).contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.messageTextView).text.toString() }
        push(chat("CH6", "Dee: doors at 7:30"))
        assertEquals("doors at 7:30", text())
        push(chat("CH7", "Eve:"))
        // A body that ends at the colon gives empty message text.
        assertEquals("", text())
    }

    @Test
    fun aMarketingPushOpensItsSection() {
        TestBackend.signUp("mia@fans.test", "mia")
        push(mapOf("screen" to "news"), RemoteMessage.Notification("Tour news", "New dates announced"))

        val notification = notifications.getNotification(0)
        assertEquals("BlackBox", notification.channelId)
        assertEquals("Tour news", shadowOf(notification).contentTitle.toString())
        assertEquals("New dates announced", shadowOf(notification).contentText.toString())
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // MainActivity receives the serialized DeepLinkKeys value that matches the screen key.
        assertEquals(DeepLinkHandler.DeepLinkKeys.NEWS, open.getSerializableExtra("DEEP_LINK_EXTRA"))
        // A marketing push sends no new-message broadcast.
        assertTrue(broadcasts.isEmpty())

        push(mapOf("screen" to "media"), RemoteMessage.Notification("New video", "Watch it"))
        assertEquals(DeepLinkHandler.DeepLinkKeys.MEDIA,
            shadowOf(notifications.getNotification(0).contentIntent).savedIntent.getSerializableExtra("DEEP_LINK_EXTRA"))

        // With the app in the background the push goes through the splash screen.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            // IMPORTANCE_CACHED marks the app's only process as not in the foreground.
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        push(mapOf("screen" to "shop"), RemoteMessage.Notification("Merch", "New shirts"))
        val background = shadowOf(notifications.getNotification(0).contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, background.component!!.className)
        // Through the splash screen the key is passed as the raw string under
        // EXTRA_DEEP_LINK_DATA, not as a DeepLinkKeys value.
        assertEquals("shop", background.getStringExtra("EXTRA_DEEP_LINK_DATA"))
    }

    @Test
    fun pushRulesOneUnreadMarkPerChannelNoNotificationWithoutAuthorBlankScreenIsChat() {
        push(chat("CH2", "Ann: hi"))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A second push for an already unread channel still posts a notification but sends no
        // second broadcast.
        push(chat("CH2", "Ann: again"))
        assertEquals(1, broadcasts.size)
        assertEquals(1, notifications.allNotifications.size)

        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A body with no colon marks the channel unread and broadcasts, but posts no notification.
        push(chat("CH3", "no author here"))
        assertEquals(2, broadcasts.size)
        assertTrue(notifications.allNotifications.isEmpty())

        // A blank screen value is handled as a chat push.
        push(chat("CH4", "Cid: yo") + ("screen" to " "))
        // Compared as a set, so the order of the stored sids is not checked.
        assertEquals(setOf("CH2", "CH3", "CH4"),
            KoinJavaComponent.get(ChatUnconsumedMessagesPref::class.java).getUnconsumedChannelSids().toSet())
        assertEquals("BlackBoxChat", notifications.getNotification(0).channelId)
    }

    @Test
    fun registrationHandsTheInstallsTokenToTheChatClientAndRecordsIt() {
        TestBackend.start()
        val uid = TestBackend.signUp("reg@fans.test", "reg")
        val client = KoinJavaComponent.get(BlackBoxChatClient::class.java)
        client.createDefaultChannel(uid, "Reg")
        // The chat client must exist first, since the log line checked below is written under its
        // tag.
        TestBackend.awaitIdle { client.chatClient != null }

        // handleIntent runs the service's work directly on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService::class.java, Intent(app, RegistrationIntentService::class.java))
            .create().handleIntent()
        TestBackend.idle()

        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        assertTrue(ShadowLog.getLogsForTag(BlackBoxChatClient::class.java.simpleName)
            .any { it.msg == "Successfully registered FCM token: $token" })
        // Once the token has been handed on, the service records that in the FCM_TOKEN_PREFERENCE
        // file.
        assertTrue(app.getSharedPreferences("FCM_TOKEN_PREFERENCE", Context.MODE_PRIVATE).getBoolean("sentTokenToServer", false))
    }
}
