package com.briverix.theglorioussons.ui.chat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.Message
import io.realm.Realm
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Test helper for the chat tests: fans signed up through the stand-ins, each with a chat client of
 * their own, so that messages travel between them; and a few ways to act on what is on screen.
 */
internal object ChatFans {

    inline fun <reified T : Any> koin(): T = KoinJavaComponent.get(T::class.java)

    /** Signs a fan up (the signed-in user afterwards); returns the uid. */
    fun signUp(name: String, vararg extra: Pair<String, Any?>): String =
        TestBackend.signUp("${name.lowercase()}@fans.test", name.lowercase(), name, extra = extra.toMap())

    /** Connects a fan's chat client as their device does after login: another device's by default. */
    fun connect(uid: String, name: String,
                client: BlackBoxChatClient = BlackBoxChatClient(RuntimeEnvironment.getApplication(), koin())): ChatClient {
        TestBackend.start()
        client.createDefaultChannel(uid, name)
        TestBackend.awaitIdle { client.chatClient != null }
        return client.chatClient!!
    }

    /** Logs the signed-in fan in on this device: profile cached as the main screen does, the app's chat client connected. */
    fun login(uid: String, name: String): ChatClient {
        val realm = Realm.getDefaultInstance()
        koin<ProfileRepository>().apply {
            deleteProfile(realm, false)
            syncProfileData(realm, uid)
        }
        TestBackend.idle()
        return connect(uid, name, koin())
    }

    /** A one-to-one channel that [from] starts with [toUid], built as the new-chat screen builds it. */
    fun oneToOne(from: ChatClient, fromUid: String, fromName: String, toUid: String, toName: String) =
        channel(from, fromName + toName, listOf(fromUid, toUid).sorted().joinToString("-"),
            JSONObject().put("$fromUid-name", fromName).put("$toUid-name", toName), toUid)

    /** A group chat that [from] creates with [members]. */
    fun group(from: ChatClient, name: String, vararg members: String) =
        channel(from, name, "$name-${System.nanoTime()}", JSONObject().put("isGroupChat", "isGroupChat"), *members)

    private fun channel(from: ChatClient, friendlyName: String, uniqueName: String, attributes: JSONObject,
                        vararg members: String): Channel {
        var channel: Channel? = null
        from.channels.channelBuilder().withFriendlyName(friendlyName).withUniqueName(uniqueName)
            .withType(Channel.ChannelType.PRIVATE).withAttributes(attributes)
            .build(ChatCallbackListener({ channel = it }))
        TestBackend.idle()
        channel!!.join(ChatStatusListener())
        members.forEach { channel!!.members.addByIdentity(it, ChatStatusListener()) }
        TestBackend.idle()
        return channel!!
    }

    fun send(channel: Channel, text: String) {
        channel.messages.sendMessage(Message.options().withBody(text), ChatCallbackListener({}))
        TestBackend.idle()
    }

    /** The messages of [channel], oldest first. */
    fun messages(channel: Channel): List<Message> {
        var messages = emptyList<Message>()
        channel.messages.getLastMessages(1000, ChatCallbackListener({ messages = it }))
        TestBackend.idle()
        return messages
    }

    /** The chat screen opened with a channel sid, as the main screen opens it for a push. */
    fun openChat(sid: String? = null): ChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
        sid?.let { intent.putExtra("C_SID", it) }
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        TestBackend.idle(1)
        return activity
    }

    /** The rows a recycler view shows, laid out on a phone-sized screen. */
    fun rows(recycler: RecyclerView): List<View> {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map(recycler::getChildAt)
    }

    /** Every view in every window on screen (activities, dialogs, popups), the newest window last. */
    fun onScreen(): List<View> {
        val windows = WindowManagerGlobal.getInstance()
        return windows.viewRootNames.flatMap { tree(windows.getRootView(it)) }
    }

    fun <T : View> onScreen(id: Int): T = onScreen().last { it.id == id }.let {
        @Suppress("UNCHECKED_CAST")
        it as T
    }

    /** Clicks the item titled [title] of the popup menu on screen. */
    fun clickMenuItem(title: String) {
        val list = onScreen().filterIsInstance<ListView>().last()
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }, 0)
        TestBackend.idle()
    }

    private fun tree(view: View): List<View> = listOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { tree(group.getChildAt(it)) } } ?: emptyList())
}
