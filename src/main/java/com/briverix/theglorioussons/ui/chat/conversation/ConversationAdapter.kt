/*
 * Displays a chat conversation in a RecyclerView in one of two modes, chosen by isLiveEvent. In
 * live mode, rows inflate item_live_message and bind FirebaseMessageModel items; otherwise, rows
 * inflate item_message and bind TwilioMessageModel items. setData replaces the whole list, while
 * updateMessages appends one message and asks the ConversationUpdatedListener to scroll to it.
 * Rows for other users' messages get a long-press report menu that passes the bound message to
 * onReportMessageClicked, and the user's own rows have their long-press listener cleared.
 */
package com.briverix.theglorioussons.ui.chat.conversation

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.model.Message
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.showPopupMenu
import com.briverix.theglorioussons.util.ui.LiveMessageView
import com.briverix.theglorioussons.util.ui.MessageView
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.extensions.LayoutContainer

/**
 * isGroupChat only affects Twilio rows, where it decides whether the sender name is shown, and
 * onReportMessageClicked receives the same Message object that was bound to the row.
 */
class ConversationAdapter(private val conversationUpdatedListener: ConversationUpdatedListener,
                          private val isGroupChat: Boolean,
                          internal val onReportMessageClicked: (Message) -> Unit) :
        RecyclerView.Adapter<ConversationAdapter.MessagesViewHolder>() {
    /**
     * The adapter owns this list: setData copies the elements in, so later changes to the caller's
     * list are not seen until setData runs again.
     */
    private val messagesList: MutableList<Message> = mutableListOf()

    /**
     * This flag is read both when a row's layout is inflated and when it is bound, so it must be
     * set before rows are created and must match the item type held in messagesList, because bind
     * casts each item to the model for this mode.
     */
    private var isLiveEvent: Boolean = false

    fun setIsLiveEvent(isLiveEvent: Boolean) {
        this.isLiveEvent = isLiveEvent
    }

    fun setData(messagesList: List<Message>) {
        this.messagesList.clear()
        this.messagesList.addAll(messagesList)
        // The whole list was swapped, so every row is refreshed and no per-item difference is
        // computed.
        notifyDataSetChanged()
    }

    fun updateMessages(message: Message) {
        messagesList.add(message)
        // The new item is always last: with 5 messages, the add makes the size 6, so index 5 is
        // inserted and then scrolled to, smoothly by the listener's default.
        notifyItemInserted(messagesList.size - 1)
        conversationUpdatedListener.scrollToPosition(messagesList.size - 1)
    }

    /**
     * viewType is ignored, so every row in one adapter uses the same layout, picked by isLiveEvent
     * when the holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagesViewHolder = if (isLiveEvent) {
        MessagesViewHolder(LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_live_message, parent, false))
    } else {
        MessagesViewHolder(LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_message, parent, false))
    }

    override fun getItemCount(): Int = messagesList.size

    override fun onBindViewHolder(holder: MessagesViewHolder, position: Int) {
        holder.bind(messagesList[position])
    }

    inner class MessagesViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: Message) {
            // The casts are unchecked: a Twilio item in live mode, or a Firebase item otherwise,
            // throws ClassCastException.
            if (isLiveEvent) {
                val message: FirebaseMessageModel = item as FirebaseMessageModel
                val liveMessageView = containerView.findViewById<LiveMessageView>(R.id.liveMessageView)
                liveMessageView.setAuthor(message.username)
                liveMessageView.setMessage(message.body)
                liveMessageView.setIsVerifiedAccount(message.isVerified)
                // A null or empty photo gets the default image instead, which also replaces
                // whatever image the row showed before it was recycled.
                if (message.photo.isNotNullNorEmpty()) {
                    liveMessageView.loadImage(message.photo!!)
                } else {
                    liveMessageView.setDefaultImage()
                }
                liveMessageView.createMessage()

                // Only messages whose author differs from the signed-in Firebase uid can be
                // reported.
                if (FirebaseAuth.getInstance().uid != message.author) {
                    liveMessageView.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            v?.let { view ->
                                view.showPopupMenu(R.menu.menu_report_message,
                                        object : PopupMenu.OnMenuItemClickListener {
                                            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                                                // A null menu item is left unhandled; any other item
                                                // is consumed, even if it is not the report entry.
                                                if (menuItem == null) {
                                                    return false
                                                }

                                                if (menuItem.itemId == R.id.reportMessage) {
                                                    onReportMessageClicked(item)
                                                }

                                                return true
                                            }
                                        })
                            }

                            // Returning true consumes the long press, so a normal click does not
                            // also fire after it.
                            return true
                        }
                    })
                } else {
                    // Rows are recycled, so a report listener left by an earlier message from
                    // another author must be cleared here.
                    liveMessageView.setOnLongClickListener(null)
                }
            } else {
                val message: TwilioMessageModel = item as TwilioMessageModel
                if (message.isMyMessage) {
                    handleMyMessageItem(message)
                } else {
                    handleOtherMessageItem(message)
                }
            }
        }

        /**
         * Own messages get no report menu; the listener is cleared because this row may have shown
         * someone else's message before.
         */
        private fun handleMyMessageItem(item: TwilioMessageModel) {
            val messageView = containerView.findViewById<MessageView>(R.id.messageView)
            messageView.initLayout()
            messageView.setMessage(item.message)
            messageView.setDate(item.date)
            messageView.setOnLongClickListener(null)
        }

        private fun handleOtherMessageItem(item: TwilioMessageModel) {
            val messageView = containerView.findViewById<MessageView>(R.id.messageView)
            // Passes false where the user's own messages use the default argument.
            messageView.initLayout(false)
            messageView.setMessage(item.message)
            messageView.setDate(item.date)
            if (item.image.isNotNullNorEmpty()) {
                messageView.loadImage(item.image!!)
            }

            // Sender names are shown only in group chats and only when a username is present;
            // otherwise the author TextView inside the MessageView is hidden.
            if (isGroupChat && item.username.isNotNullNorEmpty()) {
                messageView.setAuthor(item.username!!)
            } else {
                messageView.findViewById<TextView>(R.id.messageAuthor).visibility = View.GONE
            }

            // This is the same report menu as on live rows, but here every message from another
            // sender gets it, with no uid check.
            messageView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    v?.let { view ->
                        view.showPopupMenu(R.menu.menu_report_message,
                                object : PopupMenu.OnMenuItemClickListener {
                                    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                                        if (menuItem == null) {
                                            return false
                                        }

                                        if (menuItem.itemId == R.id.reportMessage) {
                                            onReportMessageClicked(item)
                                        }

                                        return true
                                    }
                                })
                    }

                    return true
                }
            })
        }
    }

    /**
     * Implemented by the screen hosting the list; updateMessages calls it with the new last index
     * and the default smooth value of true.
     */
    interface ConversationUpdatedListener {
        fun scrollToPosition(position: Int, smooth: Boolean = true)
    }
}
