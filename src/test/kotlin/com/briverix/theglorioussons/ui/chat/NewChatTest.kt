/*
 * Robolectric tests for starting chats. They cover finding a fan by name to open or reuse a
 * one-to-one channel, naming a group and picking its members, showing group info with its owner
 * mark, and adding members to a group. The helpers type into a search field and return the rows
 * once the backend has idled, read row titles, and launch NewChatActivity or EditGroupChatActivity
 * already idled. Screens pass a channel on through an intent extra, so tests read the next started
 * intent from Robolectric's shadow instead of launching it. Koin is stopped after every test.
 */
package com.briverix.theglorioussons.ui.chat

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatActivity
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivity
import com.briverix.theglorioussons.ui.chat.groupchat.edit.addmembers.AddNewMembersFragment
import com.briverix.theglorioussons.ui.chat.newchat.NewChatActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed
import com.briverix.theglorioussons.ui.publicprofile.PublicUserActivity
import com.google.android.material.textfield.TextInputLayout
import com.twilio.chat.Channel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewChatTest {

    @After
    fun tearDown() = stopKoin()

    /**
     * Setting the text triggers the search. Idling before reading the rows means callers get the
     * list for this query and not the previous one.
     */
    private fun search(activity: android.app.Activity, field: Int, recycler: Int, text: String): List<View> {
        activity.findViewById<EditText>(field).setText(text)
        TestBackend.idle()
        return ChatFans.rows(activity.findViewById(recycler))
    }

    /**
     * Reads the search-result title of each given row, in order.
     */
    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.searchChannelTitleTextView).text.toString() }

    /**
     * Builds and resumes NewChatActivity, then idles so its first list has loaded.
     */
    private fun newChat() = Robolectric.buildActivity(NewChatActivity::class.java).setup().get().also { TestBackend.idle() }

    /**
     * Opens group info with only the channel's sid in CHANNEL_EXTRA.
     */
    private fun editGroup(channel: Channel) = Robolectric.buildActivity(EditGroupChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), EditGroupChatActivity::class.java).putExtra("CHANNEL_EXTRA", channel.sid))
        .setup().get().also { TestBackend.idle() }

    @Test
    fun aNewChatFindsFansByNameAndOpensOrReusesTheOneToOneChannel() {
        TestBackend.start()
        // Lea's profile is marked verified, and the channel attributes checked below are expected
        // to carry that mark.
        val lea = ChatFans.signUp("Lea", "verified" to true)
        val max = ChatFans.signUp("Max")
        val leaClient = ChatFans.connect(lea, "Lea")
        ChatFans.login(max, "Max")

        var activity = newChat()
        // A search for Max's own name returns nothing: the searching fan does not find himself.
        assertEquals(emptyList<String>(), names(search(activity, R.id.newChatSearchUserEditText, R.id.newChatChannelsRecyclerView, "max")))
        val hits = search(activity, R.id.newChatSearchUserEditText, R.id.newChatChannelsRecyclerView, "lea")
        assertEquals(listOf("Lea"), names(hits))
        // The second line shows the username with an @ prefix, here @lea.
        assertEquals("@lea", hits[0].findViewById<TextView>(R.id.searchChannelUsernameTextView).text.toString())
        hits[0].performClick()
        TestBackend.idle()
        // Picking a fan starts ChatActivity with the channel as a parcelable extra and finishes
        // the new-chat screen.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        assertTrue(activity.isFinishing)
        val channel = opened.getParcelableExtra<Channel>("CONVERSATION_TO_START")!!
        assertEquals(Channel.ChannelStatus.JOINED, channel.status)
        // The unique name joins the two ids in sorted order, so either fan starting the chat gets
        // the same name. For ids a and b with a < b, it is a-b.
        assertEquals(listOf(lea, max).sorted().joinToString("-"), channel.uniqueName)
        val attributes = channel.attributes
        // Attributes store each member's display name under id-name and Lea's verified mark under
        // id-verified.
        assertEquals("Lea", attributes.getString("$lea-name"))
        assertEquals("Max", attributes.getString("$max-name"))
        assertEquals("verified", attributes.getString("$lea-verified"))
        // Lea's own client lists the channel as subscribed.
        assertTrue(leaClient.channels.subscribedChannels.any { it.sid == channel.sid })

        // Blank search lists the conversations; a second chat with the same fan reuses the channel.
        activity = newChat()
        // Searching lea and then a blank query checks that clearing the search brings back the
        // conversation list.
        search(activity, R.id.newChatSearchUserEditText, R.id.newChatChannelsRecyclerView, "lea")
        val rows = search(activity, R.id.newChatSearchUserEditText, R.id.newChatChannelsRecyclerView, " ")
        // Rows for a blank query use channelTitleTextView; the Lea conversation is expected at
        // index 2.
        assertEquals("Lea", rows[2].findViewById<TextView>(R.id.channelTitleTextView).text.toString())
        search(activity, R.id.newChatSearchUserEditText, R.id.newChatChannelsRecyclerView, "lea")[0].performClick()
        TestBackend.idle()
        // Picking Lea again hands over the same channel sid.
        assertEquals(channel.sid, shadowOf(activity).nextStartedActivity.getParcelableExtra<Channel>("CONVERSATION_TO_START")!!.sid)
        // Lea still has only one subscribed channel, so no second channel was created.
        assertEquals(1, leaClient.channels.subscribedChannels.size)
    }

    @Test
    fun aGroupIsNamedThenStartedWithThePickedFans() {
        TestBackend.start()
        val nia = ChatFans.signUp("Nia")
        val oto = ChatFans.signUp("Oto")
        val pam = ChatFans.signUp("Pam")
        ChatFans.login(pam, "Pam")
        val newChat = newChat()
        // Tapping the first row opens the group-name dialog used next.
        ChatFans.rows(newChat.findViewById(R.id.newChatChannelsRecyclerView))[0].performClick()
        val layout = ChatFans.onScreen<TextInputLayout>(R.id.groupNameTextInputLayout)
        ChatFans.onScreen<TextView>(R.id.dialogDoneButton).performClick()
        assertEquals("You must add a group name", layout.error.toString())
        ChatFans.onScreen<EditText>(R.id.groupNameEditText).setText("Band Crew")
        ChatFans.onScreen<TextView>(R.id.dialogDoneButton).performClick()
        // Idling lets the named group start CreateGroupChatActivity.
        TestBackend.idle(1)
        val create = shadowOf(newChat).nextStartedActivity
        assertEquals(CreateGroupChatActivity::class.java.name, create.component!!.className)

        // The recorded intent is built into a real activity, so its extras, such as the group
        // name, arrive as they would in the app.
        val activity = Robolectric.buildActivity(CreateGroupChatActivity::class.java, create).setup().get()
        TestBackend.idle()
        assertEquals("Band Crew", activity.findViewById<TextView>(R.id.createGroupChatToolbarTitle).text.toString())
        val start = activity.findViewById<TextView>(R.id.createGroupChatToolbarStartTextView)
        // Start stays hidden until at least one fan is picked.
        assertNotEquals(View.VISIBLE, start.visibility)
        search(activity, R.id.createGroupSearchUserEditText, R.id.createGroupChatRecyclerView, "nia")[0].performClick()
        assertEquals(View.VISIBLE, start.visibility)
        // A row tapped while the field is cleared, and the list replaced, picks no one.
        val shown = search(activity, R.id.createGroupSearchUserEditText, R.id.createGroupChatRecyclerView, "oto")
        // Clearing the field replaces the list, so shown[0] no longer stands for Oto. Tapping it
        // leaves only Nia picked.
        activity.findViewById<EditText>(R.id.createGroupSearchUserEditText).setText("")
        shown[0].performClick()
        assertEquals(listOf("Nia"), names(ChatFans.rows(activity.findViewById(R.id.createGroupChatRecyclerView))))
        search(activity, R.id.createGroupSearchUserEditText, R.id.createGroupChatRecyclerView, "oto")[0].performClick()
        // An empty query lists the picked fans, here Nia then Oto.
        assertEquals(listOf("Nia", "Oto"), names(search(activity, R.id.createGroupSearchUserEditText, R.id.createGroupChatRecyclerView, "")))
        start.performClick()
        TestBackend.idle()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        val group = opened.getParcelableExtra<Channel>("CONVERSATION_TO_START")!!
        assertEquals("Band Crew", group.friendlyName)
        // Pam, who created the group, is a member along with the two fans she picked.
        assertEquals(setOf(pam, nia, oto), group.members.membersList.map { it.identity }.toSet())
    }

    @Test
    fun groupInfoShowsYouFirstAndTheOwnerAndOpensAMembersProfile() {
        TestBackend.start()
        val quin = ChatFans.signUp("Quin")
        // Stores an image at this path so Sue's photo field points to something that can be
        // loaded.
        CollectionSeed.image("profiles/sue.png")
        val sue = ChatFans.signUp("Sue", "photo" to "profiles/sue.png")
        val rex = ChatFans.signUp("Rex")
        // Quin's client creates the group, which makes Quin the owner; Rex and Sue are added as
        // members.
        val group = ChatFans.group(ChatFans.connect(quin, "Quin"), "Quiz", rex, sue)
        ChatFans.login(rex, "Rex")

        val activity = editGroup(group)
        assertEquals("Quiz", activity.findViewById<TextView>(R.id.editGroupChatToolbarTitle).text.toString())
        val rows = ChatFans.rows(activity.findViewById(R.id.groupChatInfoRecyclerView))
        // The viewer's own row is labeled You and comes first.
        assertEquals("You", names(rows)[0])
        assertEquals(mapOf("You" to View.GONE, "Quin" to View.VISIBLE, "Sue" to View.GONE),
            rows.associate { names(listOf(it))[0] to it.findViewById<View>(R.id.channelOwnerTextView).visibility })
        rows[0].performClick()
        // Tapping one's own row starts nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        rows.first { names(listOf(it)) == listOf("Sue") }.performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(PublicUserActivity::class.java.name, profile.component!!.className)
        assertEquals(sue, profile.getStringExtra("PUBLIC_USER_ID_EXTRA"))

        // Sue's row recycled for Quin, who has no photo, shows the placeholder.
        val recycler = activity.findViewById<RecyclerView>(R.id.groupChatInfoRecyclerView)
        val sueRow = rows.first { names(listOf(it)) == listOf("Sue") }
        val picture = sueRow.findViewById<ImageView>(R.id.searchProfilePictureImageView)
        // The photo loads asynchronously, so the test waits, with a limit of 60000, until the
        // placeholder has been replaced.
        TestBackend.awaitIdle(60000) { shadowOf(picture.drawable).createdFromResId != R.drawable.ic_profile_placeholder }
        assertNotEquals(R.drawable.ic_profile_placeholder, shadowOf(picture.drawable).createdFromResId)
        // Binding Sue's holder to Quin's position acts as a recycled row, and it must reset the
        // picture to the placeholder instead of keeping Sue's photo.
        recycler.adapter!!.bindViewHolder(recycler.getChildViewHolder(sueRow), rows.indexOfFirst { names(listOf(it)) == listOf("Quin") })
        assertEquals("Quin", names(listOf(sueRow))[0])
        assertEquals(R.drawable.ic_profile_placeholder, shadowOf(picture.drawable).createdFromResId)
    }

    @Test
    fun theGroupAdminAddsMembers() {
        TestBackend.start()
        val uma = ChatFans.signUp("Uma")
        val vic = ChatFans.signUp("Vic")
        val tia = ChatFans.signUp("Tia")
        // Tia logs in and creates the group with Uma, so Tia is the group's admin.
        val group = ChatFans.group(ChatFans.login(tia, "Tia"), "Tour", uma)

        val activity = editGroup(group)
        val rows = ChatFans.rows(activity.findViewById(R.id.groupChatInfoRecyclerView))
        // Two members plus one more row; tapping the first row opens AddNewMembersFragment.
        assertEquals(3, rows.size)
        rows[0].performClick()
        TestBackend.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.editGroupChatFragmentContainer) is AddNewMembersFragment)
        val done = activity.findViewById<TextView>(R.id.editGroupChatToolbarDoneTextView)
        // Uma is already a member, so she does not appear in the add-member search.
        assertEquals(emptyList<String>(), names(search(activity, R.id.addNewMembersSearchUserEditText, R.id.addNewMembersRecyclerView, "uma")))
        search(activity, R.id.addNewMembersSearchUserEditText, R.id.addNewMembersRecyclerView, "vic")[0].performClick()
        // Done becomes visible once someone is picked.
        assertEquals(View.VISIBLE, done.visibility)
        done.performClick()
        TestBackend.idle()
        // Confirming adds Vic to the group and finishes group info.
        assertTrue(activity.isFinishing)
        assertEquals(setOf(tia, uma, vic), group.members.membersList.map { it.identity }.toSet())
    }
}
