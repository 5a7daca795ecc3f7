/*
 * Robolectric tests for the conversation screen inside ChatActivity: sending messages, loading
 * older messages in batches, the toolbar menu for one-to-one and group channels, and reporting
 * another fan's message. Each test starts TestBackend, creates fans and channels with ChatFans,
 * and opens ChatActivity on one channel sid. It then taps views and idles the backend after each
 * step, so results have arrived before the assertions run. Menu actions go through openMenu, which
 * picks an item by its visible label. Koin is stopped after every test.
 */
package com.briverix.theglorioussons.ui.chat

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListFragment
import com.briverix.theglorioussons.ui.chat.conversation.ConversationAdapter
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicUserActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationTest {

    @After
    fun tearDown() = stopKoin()

    /**
     * Text of each message row in the order ChatFans.rows returns the rows of the messages list.
     */
    private fun texts(activity: ChatActivity) = ChatFans.rows(activity.findViewById(R.id.messagesRecyclerView))
        .map { it.findViewById<TextView>(R.id.messageTextView).text.toString() }

    /**
     * Taps the toolbar's right-hand image and idles so the menu is showing, then clicks the item
     * whose label equals item.
     */
    private fun openMenu(activity: ChatActivity, item: String) {
        activity.findViewById<android.view.View>(R.id.chatToolbarRightImageView).performClick()
        TestBackend.idle()
        ChatFans.clickMenuItem(item)
    }

    @Test
    fun aSentMessageReachesTheOtherFanAndOlderMessagesLoadInBatches() {
        TestBackend.start()
        val eve = ChatFans.signUp("Eve")
        val dan = ChatFans.signUp("Dan")
        val channel = ChatFans.oneToOne(ChatFans.connect(eve, "Eve"), eve, "Eve", dan, "Dan")
        // Eve sends 105 messages, old 0 to old 104, before Dan opens the channel.
        repeat(105) { ChatFans.send(channel, "old $it") }
        ChatFans.login(dan, "Dan")
        val activity = ChatFans.openChat(channel.sid)
        val recycler = activity.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // Only the newest 100 are loaded at first, leaving 5 older ones for the next batch.
        assertEquals(100, recycler.adapter!!.itemCount)

        // Scrolling up towards the oldest loaded message loads the batch before it, also when the
        // list jumps past the sixth row.
        (recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(2, 0)
        // The result is thrown away; the call is made only for its effect on the list after the
        // scroll, before idling lets the older batch arrive.
        ChatFans.rows(recycler)
        TestBackend.idle()
        // Scrolling near the top loaded the last 5, giving 100 + 5 = 105, which is every message
        // in the channel.
        assertEquals(105, recycler.adapter!!.itemCount)
        (recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(5, 0)
        ChatFans.rows(recycler)
        TestBackend.idle()
        // With nothing older left, a further scroll near the top keeps the count at 105.
        assertEquals(105, recycler.adapter!!.itemCount)

        val input = activity.findViewById<EditText>(R.id.messageInput)
        // A message of only spaces is not sent; the last two messages checked below do not include
        // it.
        input.setText("   ")
        activity.findViewById<TextView>(R.id.sendButton).performClick()
        TestBackend.idle()
        // The sent body is expected with its outer spaces trimmed, and the input is cleared
        // afterwards.
        input.setText(" see you at the show ")
        activity.findViewById<TextView>(R.id.sendButton).performClick()
        TestBackend.idle()
        assertEquals(listOf("old 104", "see you at the show"), ChatFans.messages(channel).takeLast(2).map { it.messageBody })
        assertEquals(dan, ChatFans.messages(channel).last().author)
        assertEquals("", input.text.toString())

        // Records the start position of each insertion the adapter announces, so a new message can
        // be checked as a single insertion at the end.
        val inserted = mutableListOf<Int>()
        recycler.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart }
        })
        ChatFans.send(channel, "front row!")
        // The list held 106 messages, the 105 old ones plus Dan's, so the new one is inserted at
        // index 106 and the count becomes 107.
        assertEquals(listOf(106), inserted)
        assertEquals(107, recycler.adapter!!.itemCount)
        assertEquals("front row!", texts(activity).last())
    }

    @Test
    fun theOneToOneMenuOpensTheOtherProfileAndDeletesTheChatForItsCreator() {
        TestBackend.start()
        val gus = ChatFans.signUp("Gus")
        val fay = ChatFans.signUp("Fay")
        val fayClient = ChatFans.login(fay, "Fay")
        // Fay creates the one-to-one channel herself, which makes her its creator and gives her
        // the delete option used below.
        val channel = ChatFans.oneToOne(fayClient, fay, "Fay", gus, "Gus")
        val activity = ChatFans.openChat(channel.sid)

        openMenu(activity, "View profile")
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(PublicUserActivity::class.java.name, profile.component!!.className)
        // The profile intent carries the other fan's id, Gus, not Fay's.
        assertEquals(gus, profile.getStringExtra("PUBLIC_USER_ID_EXTRA"))

        // Deleting returns to the channel list and drops the channel from Fay's subscriptions.
        openMenu(activity, "Delete chat")
        TestBackend.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) is ChannelsListFragment)
        assertNull(fayClient.channels.subscribedChannels.find { it.sid == channel.sid })
    }

    @Test
    fun theGroupMenuRenamesForTheAdminOpensGroupInfoAndLeavesForOthers() {
        TestBackend.start()
        val hal = ChatFans.signUp("Hal")
        val ivy = ChatFans.signUp("Ivy")
        val halClient = ChatFans.connect(hal, "Hal")
        val ivyClient = ChatFans.login(ivy, "Ivy")
        // Ivy creates the group with Hal in it, so Ivy's menu offers Rename group.
        val own = ChatFans.group(ivyClient, "Crew", hal)
        val activity = ChatFans.openChat(own.sid)
        assertEquals("Crew", activity.findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
        // The count covers both members, Ivy and Hal.
        assertEquals("2 members", activity.findViewById<TextView>(R.id.chatToolbarMembersCount).text.toString())

        openMenu(activity, "Rename group")
        val layout = ChatFans.onScreen<TextInputLayout>(R.id.groupNameTextInputLayout)
        // Done with an empty name sets this error on the input layout instead of renaming.
        ChatFans.onScreen<TextView>(R.id.dialogDoneButton).performClick()
        assertEquals("You must add a group name", layout.error.toString())
        openMenu(activity, "Rename group")
        ChatFans.onScreen<EditText>(R.id.groupNameEditText).setText("Roadies")
        ChatFans.onScreen<TextView>(R.id.dialogDoneButton).performClick()
        TestBackend.idle()
        // The new name is read from Hal's client, which shows it reached the channel itself and
        // not just Ivy's toolbar.
        assertEquals("Roadies", halClient.channels.subscribedChannels.first { it.sid == own.sid }.friendlyName)
        assertEquals("Roadies", activity.findViewById<TextView>(R.id.chatToolbarTitle).text.toString())

        openMenu(activity, "Group info")
        val info = shadowOf(activity).nextStartedActivity
        assertEquals(EditGroupChatActivity::class.java.name, info.component!!.className)
        assertEquals(own.sid, info.getStringExtra("CHANNEL_EXTRA"))

        // Hal creates this group, so for Ivy the menu offers Leave group.
        val halsGroup = ChatFans.group(halClient, "Fans", ivy)
        val other = ChatFans.openChat(halsGroup.sid)
        openMenu(other, "Leave group")
        TestBackend.idle()
        assertTrue(other.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) is ChannelsListFragment)
        // Once Ivy has left, Hal is the only member.
        assertEquals(listOf(hal), halsGroup.members.membersList.map { it.identity })
    }

    @Test
    fun reportingAnotherFansMessageStoresAReport() {
        TestBackend.start()
        val jon = ChatFans.signUp("Jon")
        val kim = ChatFans.signUp("Kim")
        val channel = ChatFans.oneToOne(ChatFans.connect(jon, "Jon"), jon, "Jon", kim, "Kim")
        ChatFans.send(channel, "rude words")
        ChatFans.login(kim, "Kim")
        val activity = ChatFans.openChat(channel.sid)
        activity.findViewById<EditText>(R.id.messageInput).setText("calm down")
        activity.findViewById<TextView>(R.id.sendButton).performClick()
        TestBackend.idle()

        val rows = ChatFans.rows(activity.findViewById(R.id.messagesRecyclerView)).map { it.findViewById<android.view.View>(R.id.messageView) }
        // Row 1 is Kim's own message, so its long-press is not handled and returns false. Row 0 is
        // Jon's, and its long-press opens the menu.
        assertFalse(rows[1].performLongClick())
        assertTrue(rows[0].performLongClick())
        TestBackend.idle()
        ChatFans.clickMenuItem("Report message")
        // android.R.id.button1 is the dialog's positive button.
        ChatFans.onScreen<TextView>(android.R.id.button1).performClick()
        TestBackend.idle()

        // Exactly one report is stored, holding exactly these five fields.
        val reports = FirebaseFirestore.getInstance().collection("reports").get().result!!.documents.map { it.data }
        val message = ChatFans.messages(channel).first()
        assertEquals(listOf(mapOf("channelId" to channel.sid, "messageAuthor" to jon, "messageId" to message.sid,
            "messageText" to "rude words", "reportedBy" to kim)), reports)

        // A row recycled from another fan's message to one's own loses the report menu.
        val recycler = activity.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // Binding the holder that showed Jon's message to position 1, Kim's own message, must
        // clear the long-press handler set by the earlier bind.
        val holder = recycler.getChildViewHolder(ChatFans.rows(recycler)[0]) as ConversationAdapter.MessagesViewHolder
        (recycler.adapter as ConversationAdapter).onBindViewHolder(holder, 1)
        assertFalse(holder.itemView.findViewById<android.view.View>(R.id.messageView).performLongClick())
    }
}
