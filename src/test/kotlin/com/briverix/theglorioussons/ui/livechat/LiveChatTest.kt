/*
 * Robolectric tests for the live chat screen, which reads and writes Firestore collections. They
 * cover message order and sending, analytics events on join, send and leave, a separate collection
 * for beta users, no sending without a username, and reporting another fan's message from a
 * long-press menu. The helpers write messages straight into a collection, read a collection back,
 * type and send, open the activity with a chat name and a beta flag, and lay out the list to read
 * each row. Firestore and Analytics keep their data across tests, so the checks filter by this
 * test's own authors and names, or by events logged after the test began.
 */
package com.briverix.theglorioussons.ui.livechat

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LiveChatTest {

    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopKoin()

    // Firestore and Analytics keep their state for the whole class: each test reads its own names.

    @Test
    fun liveChatShowsTheMessagesInOrderAndSendsOne() {
        // Counts events already logged by earlier tests, which are dropped from the check at the
        // end.
        val events = FirebaseAnalytics.getInstance(context).loggedEvents.size
        val uid = TestBackend.signUp("chat@fans.test", "chatter")
        // The later message is written first. The screen must order messages by timestamp, so
        // first still shows above second.
        message("live_chat", "one", "second", 200)
        message("live_chat", "one", "first", 100)
        val chat = open()
        // Keeps only rows from this test's fans, since other tests' messages stay in the
        // collection.
        val mine = { rows(chat.get()).filter { it.startsWith("one ") || it.startsWith("chatter ") } }
        assertEquals(listOf("one first", "one second"), mine())

        // A message of only spaces is not stored.
        type(chat.get(), "   ")
        assertEquals(0, documents("live_chat").count { it["author"] == uid })
        type(chat.get(), "Hello live")
        // single also checks that exactly one message from this fan was stored.
        val sent = documents("live_chat").single { it["author"] == uid }
        assertEquals("chatter", sent["username"])
        assertEquals("Hello live", sent["body"])
        assertEquals("", chat.get().findViewById<EditText>(R.id.messageInput).text.toString())
        assertEquals(listOf("one first", "one second", "chatter Hello live"), mine())

        // Leaving just after the field takes focus drops the pending scroll.
        chat.get().findViewById<EditText>(R.id.messageInput).requestFocus()
        // Destroying right after focus and then idling gives any delayed scroll the chance to run
        // against the destroyed screen.
        chat.pause().stop().destroy()
        TestBackend.idle(1)
        // This test logs exactly these three events, in this order.
        assertEquals(listOf("live_chat_joined", "live_chat_send_message", "live_chat_left"),
            FirebaseAnalytics.getInstance(context).loggedEvents.drop(events).map { it.first })
    }

    @Test
    fun betaUsersChatApartAndAFanWithoutUsernameSendsNothing() {
        TestBackend.signUp("beta@fans.test", "betafan")
        message("beta_live_chat", "tester", "beta only", 100)
        message("live_chat", "two", "public", 100)
        // With the beta flag, the screen reads beta_live_chat, so the public message is not shown.
        val beta = open(isBetaUser = true)
        assertEquals(listOf("tester beta only"), rows(beta.get()))
        // Recreating must not add a second fragment and must show the same messages again.
        beta.recreate()
        TestBackend.idle()
        assertEquals(1, beta.get().supportFragmentManager.fragments.size)
        assertEquals(listOf("tester beta only"), rows(beta.get()))
        type(beta.get(), "From beta")
        assertEquals(setOf("beta only", "From beta"), documents("beta_live_chat").map { it["body"] }.toSet())
        assertEquals(0, documents("live_chat").count { it["body"] == "From beta" })

        // A fan whose username is null cannot send, so nothing with their id reaches live_chat.
        val nameless = TestBackend.signUp("nameless@fans.test", "x", extra = mapOf("username" to null))
        val chat = open()
        type(chat.get(), "Anyone?")
        assertEquals(0, documents("live_chat").count { it["author"] == nameless })
    }

    @Test
    fun longPressOnAnotherFansMessageReportsIt() {
        val uid = TestBackend.signUp("reporter@fans.test", "reporter")
        message("live_chat", "rude", "rude words", 100)
        message("live_chat", "reporter", "mine", 200, author = uid)
        val chat = open().get()
        val shown = rows(chat)

        // A long-press on one's own message is not handled and returns false.
        assertEquals(false, messageView(chat, shown.indexOf("reporter mine")).performLongClick())
        messageView(chat, shown.indexOf("rude rude words")).performLongClick()
        TestBackend.idle()
        // The long-press shows a popup window; its first list item is clicked through the ListView
        // found inside the popup.
        findList(shadowOf(context).latestPopupWindow.contentView)!!.performItemClick(null, 0, 0)
        TestBackend.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button of the confirmation dialog reads as the report string.
        assertEquals(context.getString(R.string.report), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.idle()

        val report = documents("reports").single()
        assertEquals("live_chat", report["channelId"])
        // rude-uid is the author that message() builds by default from the username rude.
        assertEquals("rude-uid", report["messageAuthor"])
        assertEquals("rude words", report["messageText"])
        assertEquals(uid, report["reportedBy"])
    }

    /**
     * Item view of the row at the given adapter position. A holder exists only for rows that have
     * been laid out, which rows() takes care of.
     */
    private fun messageView(activity: LiveChatActivity, position: Int): View =
        activity.findViewById<RecyclerView>(R.id.messagesRecyclerView)
            .findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.liveMessageView)

    private fun open(isBetaUser: Boolean = false): ActivityController<LiveChatActivity> {
        val intent = Intent(context, LiveChatActivity::class.java)
            .putExtra(LiveChatActivity.EXTRA_LIVE_CHAT_NAME, "Arena chat")
            .putExtra(LiveChatActivity.EXTRA_IS_BETA_USER, isBetaUser)
        return Robolectric.buildActivity(LiveChatActivity::class.java, intent).setup().also { TestBackend.idle() }
    }

    /**
     * Writes one message document under a generated id, with author defaulting to the username
     * followed by -uid. Idling makes the write visible to later reads.
     */
    private fun message(collection: String, username: String, body: String, timestamp: Long, author: String = "$username-uid") {
        FirebaseFirestore.getInstance().collection(collection).document().set(
            hashMapOf("author" to author, "username" to username, "body" to body, "timestamp" to timestamp),
            SetOptions.merge())
        TestBackend.idle()
    }

    /**
     * Starts a new get and idles so the task has finished before its result is read.
     */
    private fun documents(collection: String): List<DocumentSnapshot> {
        val task = FirebaseFirestore.getInstance().collection(collection).get()
        TestBackend.idle()
        return task.result.documents
    }

    /** Types [text] into the message field and taps send. */
    private fun type(activity: LiveChatActivity, text: String) {
        activity.findViewById<EditText>(R.id.messageInput).setText(text)
        activity.findViewById<Button>(R.id.sendButton).performClick()
        // Idling lets the send reach Firestore and the list update before the caller checks.
        TestBackend.idle(1)
    }

    /** The chat lines as shown, after a layout pass. */
    private fun rows(activity: LiveChatActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // An exact 1080 by 4000 measure and layout gives the list room to bind the few rows these
        // tests add, so each position has a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.messageTextView).text.toString()
        }
    }

    /**
     * Depth-first search for the first ListView in a view tree, or null when there is none.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findList(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}
