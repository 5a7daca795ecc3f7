/*
 * Feeds a RecyclerView that shows either the user's chat channels or user search results,
 * depending on the ChatDataType passed to setData. In conversation mode, two fixed header rows
 * come before the channels: a create-group-chat row and a label row. Because of them,
 * getItemCount, getItemViewType, onBindViewHolder and the channel click handler all shift
 * positions by 2. Search mode has no headers and maps positions directly. setData replaces the
 * shared data list and the mode together, every holder reads that list when its row is clicked,
 * and taps are reported through the three constructor callbacks.
 */
package com.briverix.theglorioussons.ui.chat.newchat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.local.model.ChatDataType
import com.briverix.theglorioussons.data.local.model.ChatModel
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage
import com.twilio.chat.Channel
import com.twilio.chat.Message
import kotlinx.android.extensions.LayoutContainer

/**
 * gsonUtils is used only to parse channel attributes. Each click callback receives the tapped
 * row's model, already cast to its subtype, or nothing for the create-group-chat row.
 */
class NewChatListAdapter(
    private val gsonUtils: GsonUtils,
    val onSearchResultItemClicked: (UserSearchResponse) -> Unit,
    val onCreateGroupChatItemClicked: () -> Unit,
    val onChannelItemClicked: (ChannelModel) -> Unit,
    ) :
    RecyclerView.Adapter<NewChatListAdapter.NewChatListViewHolder>()
{
    /**
     * Null until setData first runs. While null, the adapter acts as search mode with no header
     * rows, and getItemCount returns the size of the empty list, 0.
     */
    private var dataType : ChatDataType? = null
    /**
     * Passed to getChannelAttributes. While it is null, channel rows skip attribute handling
     * entirely.
     */
    private var currentUserId : String? = null

    /**
     * Holds ChannelModel entries in conversation mode and UserSearchResponse entries in search
     * mode. Holders cast without checking, so a list that doesn't match the mode throws
     * ClassCastException on bind or click.
     */
    private val data = mutableListOf<ChatModel>()

    companion object{
        // These values are returned by getItemViewType and switched on in onCreateViewHolder,
        // where SEARCH_ITEM_VIEW_TYPE falls to the else branch.
        private const val CONVERSATION_VIEW_TYPE = 0
        private const val SEARCH_ITEM_VIEW_TYPE = 1
        private const val CREATE_GROUP_CHAT_VIEW_TYPE = 2
        private const val LABEL_VIEW_TYPE = 3


    }

    /**
     * Each view type maps to its own layout and holder. Any type other than the three listed,
     * including SEARCH_ITEM_VIEW_TYPE, builds a SearchViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewChatListViewHolder {

        return when (viewType) {
            CONVERSATION_VIEW_TYPE -> {
               ChannelViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_channel_layout,
                        parent,
                        false
                    )
                )
            }
            CREATE_GROUP_CHAT_VIEW_TYPE -> {
                CreateGroupChatViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_create_group_chat,
                        parent,
                        false
                    )
                )
            }
            LABEL_VIEW_TYPE -> {
                LabelViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_label,
                        parent,
                        false
                    )
                )
            }
            else -> {
                SearchViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_search_result,
                        parent,
                        false
                    )
            )
            }
        }

    }

    override fun getItemCount(): Int {
        // In conversation mode the two header rows are added, so 3 channels give 5 rows. In search
        // mode, or before setData, the count is the list size.
        return if (dataType == ChatDataType.CONVERSATION_TYPE) data.size + 2 else data.size
    }



    override fun onBindViewHolder(holder: NewChatListViewHolder, position: Int) {
        if (dataType == ChatDataType.CONVERSATION_TYPE) {
            // The header rows at positions 0 and 1 get null since they show no item, while
            // position 4 binds data[2].
            if (position > 1) {
                holder.bind(data[position - 2])
            } else {
                holder.bind(null)

            }
        } else {
            holder.bind(data[position])
            }
    }

    override fun getItemViewType(position: Int): Int {
        return if (dataType == ChatDataType.CONVERSATION_TYPE) {
            // Position 0 is always the create-group-chat row and position 1 the label, so the list
            // never starts with a channel in this mode.
            when (position) {
                0 -> CREATE_GROUP_CHAT_VIEW_TYPE
                1 -> LABEL_VIEW_TYPE
                else -> CONVERSATION_VIEW_TYPE
            }
        } else {
            // Every row is a search result here, with no headers.
            SEARCH_ITEM_VIEW_TYPE
        }
    }

    /**
     * Clearing before adding keeps old rows from mixing with new ones. A null list leaves nothing
     * but the two headers in conversation mode. notifyDataSetChanged rebinds every row because the
     * mode and header count may have changed.
     */
    fun setData(data: List<ChatModel>?, dataType: ChatDataType, currentUserId: String? = null) {
        this.data.clear()
        this.data.addAll(data ?: emptyList())
        this.dataType = dataType
        this.currentUserId = currentUserId
        notifyDataSetChanged()
    }


    // LabelViewHolder
    inner class LabelViewHolder (override val containerView: View) : NewChatListViewHolder(containerView)
    {
        /**
         * The label row's content comes from its layout, so binding sets nothing.
         */
        override fun <T : Any> bind(item: T?) {

        }

    }

    // CreateGroupChatViewHolder
    inner class CreateGroupChatViewHolder (override val containerView: View) : NewChatListViewHolder(containerView)
    {
        override fun <T : Any> bind(item: T?) {
            // The item is ignored. The listener is set again on each bind and calls back with no
            // data.
            containerView.setOnClickListener {
                onCreateGroupChatItemClicked()

            }
        }
    }

    // ChannelViewHolder
    inner class ChannelViewHolder(override val containerView: View) : NewChatListViewHolder(containerView) {

        override fun <T : Any> bind(item: T?) {
            // Non-null items are cast to ChannelModel, and a null item binds nothing. Only the
            // last message and verified badge are reset below, so the title and picture keep what
            // the previous channel set unless an attribute key sets them again.
            item?.let { it as ChannelModel }?.let { channelModel ->
                // Set last message, This is just a placeholder, every time we bind a new item, we'll set the last message to "" until we get the value
                // handleChannelMessages will update it with the actual message
                containerView.findViewById<TextView>(R.id.lastMessageTextView).text = ""

                // Verified item visibility set to invisible by default, this will prevent the item from being in the state of "last item was verified, new item is not verified"
                containerView.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility = View.INVISIBLE

                // handle channel attributes
                handleChannelAttributes(channelModel)

                // Starts an asynchronous lookup whose reply may arrive after this bind has
                // returned.
                handleChannelMessages(containerView, channelModel)

                // click listener
                containerView.setOnClickListener {
                    // The position is read when the row is clicked, not when it is bound, so the
                    // row's current place is used. The 2 skips the header rows. A row with no
                    // position while the list is replaced ignores the tap.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onChannelItemClicked(data[adapterPosition-2] as ChannelModel)
                    }
                }



            }

        }

        private fun handleChannelMessages(view: View, channelModel: ChannelModel) {
            // The row may be rebound to another channel before the reply comes, so the reply is
            // shown only while the row still holds this channel.
            view.tag = channelModel
            // Two nested requests: fetch the channel, then ask for its single latest message. If
            // channel.messages is null, no request is made and the text stays empty.
            channelModel.getChannel(ChatCallbackListener<Channel>({ channel ->
                channel.messages?.getLastMessages(1, ChatCallbackListener<List<Message>>({
                    if (view.tag === channelModel) {
                        // An empty reply shows the no_messages string instead of a message body.
                        view.findViewById<TextView>(R.id.lastMessageTextView).text = if(it.isNotEmpty()) it[0].messageBody else view.context.getString(
                            R.string.no_messages)
                    }
                }))
            }))
        }

        // set channel attributes
        private fun handleChannelAttributes(channelModel: ChannelModel) {
            // Runs only when the channel has attributes and currentUserId is set.
            channelModel.channelAttributes?.let {
                currentUserId?.let { userId ->
                    var attributes : HashMap<String, String>? = null
                    // getChannelAttributes returns the keys to apply and hands the parsed map to
                    // the callback. handleKey sees the map only if the callback has already run
                    // when this call returns; otherwise it gets null and changes nothing.
                    val publicKeys = gsonUtils.getChannelAttributes(it, userId) { result ->
                        attributes = result
                    }
                    handleKey(attributes, publicKeys, channelModel)
                }
            }
        }

        // apply the attribute values of the given keys to the item view
        private fun handleKey(attributes: HashMap<String, String>?, keys: List<String>, channelModel: ChannelModel): Unit? {
            // Returns Unit when a map was given and null otherwise. The caller ignores the result.
            return attributes?.let { attributesMap ->
                if (keys.isNotEmpty() && attributesMap.isNotEmpty()) {
                    // Keys are applied in list order, so a later key can overwrite an earlier one.
                    // For example, an isGroupChat key after a name key replaces the title with
                    // friendlyName.
                    keys.forEach { key ->
                        when {
                            // Keys match by substring and the first matching branch wins, so a key
                            // containing both name and photo is treated as a name.
                            key.contains("name") -> {
                                containerView.findViewById<TextView>(R.id.channelTitleTextView).text = attributesMap[key]
                            }
                            // A null photo value sets the placeholder and an empty one changes
                            // nothing. Any other value is loaded, with the placeholder shown while
                            // it loads.
                            key.contains("photo") -> {
                                attributesMap[key]?.let {
                                    if (it.isNotEmpty()) {
                                        containerView.findViewById<ImageView>(R.id.profilePictureImageView).loadImage(containerView.context,
                                            it, ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder), true, true)
                                    }
                                } ?: kotlin.run {
                                    containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView).setImageDrawable(ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder))
                                }
                            }
                            // The key's presence alone shows the badge; its value is not read.
                            key.contains("verified") -> {
                                containerView.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility = View.VISIBLE
                            }
                            // A group chat gets the group icon and the channel's friendlyName
                            // instead of attribute values.
                            key.contains("isGroupChat") -> {
                                containerView.findViewById<ImageView>(R.id.profilePictureImageView).setImageDrawable(
                                    ContextCompat.getDrawable(containerView.context, R.drawable.ic_group_chat))
                                containerView.findViewById<TextView>(R.id.channelTitleTextView).text = channelModel.friendlyName
                            }
                        }
                    }
                }
                Unit
            }
        }
    }

    // SearchViewHolder
    inner class SearchViewHolder (override val containerView: View) : NewChatListViewHolder(containerView) {
        override fun <T : Any> bind(item: T?) {
            // Non-null items are cast to UserSearchResponse. Every view the row uses is reset, so
            // a recycled row keeps nothing from its previous user, and the placeholder is set
            // before any photo load starts.
            item?.let { it as UserSearchResponse}?.also {
               containerView.findViewById<ImageView>(R.id.searchItemSelectedImageView).visibility = View.GONE
                containerView.findViewById<TextView>(R.id.searchChannelTitleTextView).text = it.name
                containerView.findViewById<ImageView>(R.id.searchVerifiedImageView).apply {
                    visibility = if (it.verified) View.VISIBLE else View.GONE
                }
                containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView).setImageDrawable(ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder))
                // The username line is shown, formatted with username_prefix, only when a username
                // exists, and hidden otherwise.
                if (it.username.isNotNullNorEmpty()) {
                    containerView.findViewById<TextView>(R.id.searchChannelUsernameTextView).apply {
                        visibility = View.VISIBLE
                    }.text = containerView.context.getString(R.string.username_prefix, it.username)
                } else {
                    containerView.findViewById<TextView>(R.id.searchChannelUsernameTextView).apply {
                        visibility = View.GONE
                    }
                }
                // Null or blank photos keep the placeholder, and any other value is loaded over
                // it.
                it.photo?.let { photo ->
                    if (photo.isEmpty() || photo.isBlank()) {
                        containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView).setImageDrawable(ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder))
                    } else {
                        containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView).loadImage(containerView.context,
                            photo, ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder), true, true)
                    }
                } ?: kotlin.run {
                    containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView).setImageDrawable(ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder))
                }
                // click listener
                containerView.setOnClickListener {
                    // Unlike channel rows, no header offset is subtracted here, since search mode
                    // has no headers.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onSearchResultItemClicked(data[adapterPosition] as UserSearchResponse)
                    }
                }
            }

        }
    }

    // NewChatListViewHolder used to bind the data to the view, this is the base class for all the viewholders
    // adding LayoutContainer to the class to support kotlin synthetics.
    abstract class NewChatListViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Generic so each holder can take its own model type. Subclasses cast the item themselves,
         * and header holders receive null.
         */
        abstract fun <T: Any> bind(item: T?)
    }
}
