/*
 * Robolectric tests for the chat inbox and the ways into it: how channels are ordered and marked
 * unread, how the main screen opens the inbox or a pushed conversation, how a second push replaces
 * an open conversation, and how the chat client renews its token and shuts down on logout. Each
 * test first starts TestBackend, then builds fans and channels through ChatFans helpers, then
 * drives activities. Between steps it calls TestBackend.idle or awaitIdle so that callbacks and
 * backend events have run before the checks. Koin is stopped after every test, so each test starts
 * Koin again through its own setup.
 */
package com.briverix.theglorioussons.ui.chat

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.chat.ChatFans.koin
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListFragment
import com.briverix.theglorioussons.ui.chat.conversation.ConversationFragment
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.util.LogoutUtils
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

@RunWith(RobolectricTestRunner::class)
class ChatInboxTest {

    @After
    fun tearDown() = stopKoin()

    /**
     * Reads the title of every inbox row in the order ChatFans.rows returns the row views of the
     * channels RecyclerView.
     */
    private fun titles(activity: ChatActivity) = ChatFans.rows(activity.findViewById(R.id.channelsRecyclerView))
        .map { it.findViewById<TextView>(R.id.channelTitleTextView).text.toString() }

    @Test
    fun inboxListsChannelsNewestFirstWithUnreadMarksAndDestroysLonelyChannels() {
        TestBackend.start()
        val bob = ChatFans.signUp("Bob")
        val cid = ChatFans.signUp("Cid")
        val ann = ChatFans.signUp("Ann")
        // Bob and Cid each create a one-to-one channel with Ann from their own connected client,
        // before Ann logs in herself.
        val withBob = ChatFans.oneToOne(ChatFans.connect(bob, "Bob"), bob, "Bob", ann, "Ann")
        val withCid = ChatFans.oneToOne(ChatFans.connect(cid, "Cid"), cid, "Cid", ann, "Ann")
        val annClient = ChatFans.login(ann, "Ann")
        // A group whose only member is Ann; a later assertion expects it to be gone from Ann's
        // subscribed channels once the inbox has opened.
        val lonely = ChatFans.group(annClient, "Nobody")
        ChatFans.send(withCid, "hey from Cid")
        // The short sleep gives Bob's message a later timestamp than Cid's. Without it, both sends
        // could share a timestamp and the newest-first order checked below would not be fixed.
        Thread.sleep(5)
        ChatFans.send(withBob, "hi Ann")
        // Only Cid's channel is marked unconsumed before the inbox opens, so only Cid's last
        // message is expected in bold.
        koin<ChatUnconsumedMessagesPref>().saveUnconsumedChannelSids(listOf(withCid.sid))

        val activity = ChatFans.openChat()

        // While the channel list is showing, the toolbar carries the logged-in fan's own name.
        assertEquals("Ann", activity.findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
        val rows = ChatFans.rows(activity.findViewById(R.id.channelsRecyclerView))
        // Bob's message was sent last, so his channel comes first; the lonely group does not
        // appear.
        assertEquals(listOf("Bob", "Cid"), titles(activity))
        val lastMessages = rows.map { it.findViewById<TextView>(R.id.lastMessageTextView) }
        assertEquals(listOf("hi Ann", "hey from Cid"), lastMessages.map { it.text.toString() })
        // A row whose typeface is null counts as not bold here, because the safe call yields null,
        // which never equals Typeface.BOLD.
        assertEquals(listOf(false, true), lastMessages.map { it.typeface?.style == Typeface.BOLD })
        assertNull(annClient.channels.subscribedChannels.find { it.sid == lonely.sid })

        // A message while the inbox is open marks its channel unread and moves it to the top.
        ChatFans.send(withCid, "still there?")
        // Idling lets the new-message event reach the open inbox before the order is read again.
        TestBackend.idle(1)
        assertEquals(listOf("Cid", "Bob"), titles(activity))
        // The top row is now Cid's. Opening it is expected to remove Cid's sid from the unconsumed
        // list.
        activity.findViewById<RecyclerView>(R.id.channelsRecyclerView).getChildAt(0).performClick()
        TestBackend.idle()
        assertFalse(koin<ChatUnconsumedMessagesPref>().getUnconsumedChannelSids().contains(withCid.sid))
    }

    @Test
    fun theMainScreenOpensTheInboxFromItsChatButtonAndAConversationForAPush() {
        TestBackend.start()
        ChatFans.login(ChatFans.signUp("Gil"), "Gil")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()
        main.findViewById<View>(R.id.chatButton).performClick()
        // Robolectric records the started intent instead of launching it. An inbox intent without
        // a C_SID extra is what sets a plain chat-button tap apart from a push.
        val inbox = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, inbox.component!!.className)
        assertFalse(inbox.hasExtra("C_SID"))

        // A MainActivity started with C_SID, as a push would deliver it, is expected to pass that
        // same sid on to the activity it starts.
        val pushed = Robolectric.buildActivity(MainActivity::class.java,
            Intent(main, MainActivity::class.java).putExtra("C_SID", "CH42")).setup().get()
        TestBackend.idle()
        assertEquals("CH42", shadowOf(pushed).nextStartedActivity.getStringExtra("C_SID"))
    }

    @Test
    fun aConversationOpensFromTheInboxOrFromAPushChannelSid() {
        TestBackend.start()
        val dee = ChatFans.signUp("Dee")
        val eli = ChatFans.signUp("Eli")
        val channel = ChatFans.oneToOne(ChatFans.connect(dee, "Dee"), dee, "Dee", eli, "Eli")
        ChatFans.login(eli, "Eli")

        val inbox = ChatFans.openChat()
        // Tapping the first row puts a ConversationFragment in the same container, and the toolbar
        // switches to the other fan's name.
        ChatFans.rows(inbox.findViewById(R.id.channelsRecyclerView))[0].performClick()
        TestBackend.idle()
        assertTrue(inbox.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) is ConversationFragment)
        assertEquals("Dee", inbox.findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
        inbox.onBackPressed()
        TestBackend.idle()
        assertTrue(inbox.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) is ChannelsListFragment)

        // Opening with a channel sid shows the conversation straight away, with no tap on the
        // list.
        val fromPush = ChatFans.openChat(channel.sid)
        assertTrue(fromPush.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) is ConversationFragment)
        assertEquals("Dee", fromPush.findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
    }

    @Test
    fun aPushForAnotherChannelReplacesTheOpenConversation() {
        TestBackend.start()
        val gus = ChatFans.signUp("Gus")
        val hal = ChatFans.signUp("Hal")
        val ivy = ChatFans.signUp("Ivy")
        val withGus = ChatFans.oneToOne(ChatFans.connect(gus, "Gus"), gus, "Gus", ivy, "Ivy")
        val withHal = ChatFans.oneToOne(ChatFans.connect(hal, "Hal"), hal, "Hal", ivy, "Ivy")
        ChatFans.login(ivy, "Ivy")

        // Builds the same kind of intent a push delivers: ChatActivity with the channel sid in
        // C_SID.
        fun push(sid: String) = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("C_SID", sid)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, push(withGus.sid)).setup()
        TestBackend.idle(1)
        assertEquals("Gus", chat.get().findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
        // newIntent hands the second push to the running activity rather than building a new one.
        // The toolbar changing to Hal shows that the conversation was replaced.
        chat.newIntent(push(withHal.sid))
        TestBackend.idle(1)
        assertEquals("Hal", chat.get().findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
    }

    @Test
    fun theChatSessionRenewsItsTokenAndLogoutShutsTheClientDown() {
        TestBackend.start()
        val fox = ChatFans.signUp("Fox")
        val finished = mutableListOf<String>()
        val client = koin<BlackBoxChatClient>()
        // The callback records each outcome in order, so the checks can tell both what happened
        // and how many times.
        val callback = object : BlackBoxChatClient.CreateClientCallback {
            override fun onChatClientCreationStarted() {}
            override fun onChatClientCreationFinished() { finished += "ready" }
            override fun onChatClientCreationFailure(errorMessage: String) { finished += "failed" }
            override fun onShutdown() { finished += "shutdown" }
        }
        client.createDefaultChannel(fox, "Fox", callback)
        TestBackend.awaitIdle { finished.isNotEmpty() }
        assertEquals(listOf("ready"), finished)
        ChatFans.openChat()

        // Three minutes before the hour the token runs out: a new one from the token service.
        TestBackend.idle(57 * 60)
        // Renewal reports through the same callback, so a second ready entry is the sign that the
        // new token has been applied.
        TestBackend.awaitIdle { finished.size == 2 }
        assertEquals(listOf("ready", "ready"), finished)

        // Logout is expected to set chatClient to null and to end with onShutdown adding shutdown.
        koin<LogoutUtils>().logOut()
        TestBackend.idle()
        assertNull(client.chatClient)
        assertEquals("shutdown", finished.last())

        // Joining with no client left fetches a token and creates a new one.
        client.createDefaultChannel(fox, "Fox", callback, join = true)
        // Waits for a new client to exist; the latest callback entry is then ready again.
        TestBackend.awaitIdle { client.chatClient != null }
        assertEquals("ready", finished.last())
    }
}
