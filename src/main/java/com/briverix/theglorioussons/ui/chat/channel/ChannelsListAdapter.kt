package com.briverix.theglorioussons.ui.chat.channel

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.loadImage
import com.twilio.chat.Channel
import com.twilio.chat.Message

/**
 * The user's conversations, one row per channel in the order given to setData. A channel whose sid
 * is in the unconsumed list has unread messages, and its last message is shown in bold.
 */
class ChannelsListAdapter(
    private val gsonUtils: GsonUtils,
    private val onChannelClicked: (ChannelModel) -> Unit
) : RecyclerView.Adapter<ChannelsListAdapter.ChannelViewHolder>() {

    private val channels = mutableListOf<ChannelModel>()
    private val unconsumedChannelSids = mutableListOf<String>()
    private var currentUserId: String? = null

    /**
     * Replaces the whole list and rebinds every row. Without a currentUserId, channel attributes
     * are not applied.
     */
    fun setData(channels: List<ChannelModel>, currentUserId: String?) {
        this.channels.clear()
        this.channels.addAll(channels)
        this.currentUserId = currentUserId
        notifyDataSetChanged()
    }

    /**
     * Takes the sids of the channels with unread messages and rebinds every row with its mark.
     */
    fun setUnconsumedChannelsList(sids: List<String>) {
        unconsumedChannelSids.clear()
        unconsumedChannelSids.addAll(sids)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChannelViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_channel_layout, parent, false)
    )

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) = holder.bind(channels[position])

    override fun getItemCount() = channels.size

    inner class ChannelViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(channelModel: ChannelModel) {
            // Holders are recycled, so every view is reset before the channel's own values are
            // applied.
            view.findViewById<TextView>(R.id.channelTitleTextView).text = ""
            view.findViewById<TextView>(R.id.lastMessageTextView).text = ""
            view.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.profilePictureImageView).setImageDrawable(
                ContextCompat.getDrawable(view.context, R.drawable.ic_profile_placeholder))

            handleChannelAttributes(channelModel)

            // getChannel hands over the channel at once; its sid decides the unread mark. The last
            // message is shown only while the row still holds this channel when it comes.
            view.tag = channelModel
            channelModel.getChannel(ChatCallbackListener<Channel>({ channel ->
                view.findViewById<TextView>(R.id.lastMessageTextView).setTypeface(null,
                    if (channel.sid in unconsumedChannelSids) Typeface.BOLD else Typeface.NORMAL)
                channel.messages?.getLastMessages(1, ChatCallbackListener<List<Message>>({
                    if (view.tag === channelModel) view.findViewById<TextView>(R.id.lastMessageTextView).text =
                        if (it.isNotEmpty()) it[0].messageBody else view.context.getString(R.string.no_messages)
                }))
            }))

            // The position is read at click time, so the row's current place is used; a row with
            // no position while the list is replaced ignores the tap.
            view.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onChannelClicked(channels[adapterPosition]) }
        }

        /**
         * Applies the other members' name, photo and verified keys; a group chat shows the group
         * icon and the channel's friendly name instead.
         */
        private fun handleChannelAttributes(channelModel: ChannelModel) {
            val userId = currentUserId ?: return
            var attributes: HashMap<String, String>? = null
            val keys = gsonUtils.getChannelAttributes(channelModel.channelAttributes, userId) { attributes = it }

            attributes?.let { attributesMap ->
                keys.forEach { key ->
                    when {
                        key.contains("name") ->
                            view.findViewById<TextView>(R.id.channelTitleTextView).text = attributesMap[key]
                        key.contains("photo") -> attributesMap[key]?.takeIf { it.isNotEmpty() }?.let {
                            view.findViewById<ImageView>(R.id.profilePictureImageView).loadImage(view.context,
                                it, ContextCompat.getDrawable(view.context, R.drawable.ic_profile_placeholder), true, true)
                        }
                        key.contains("verified") ->
                            view.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility = View.VISIBLE
                        key.contains("isGroupChat") -> {
                            view.findViewById<ImageView>(R.id.profilePictureImageView).setImageDrawable(
                                ContextCompat.getDrawable(view.context, R.drawable.ic_group_chat))
                            view.findViewById<TextView>(R.id.channelTitleTextView).text = channelModel.friendlyName
                        }
                    }
                }
            }
        }
    }
}
