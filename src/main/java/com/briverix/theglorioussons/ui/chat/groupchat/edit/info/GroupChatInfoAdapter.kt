/*
 * Shows a group chat's members as a list, with an extra leading row for adding members when the
 * viewer is the group admin. getItemViewType, getItemCount and onBindViewHolder all shift by one
 * row in the admin case, so position 0 maps to the add row and position n to data[n - 1]. Rows are
 * bound through a generic bind that the member holder casts to MemberModel, and taps go back to
 * the caller through the two constructor callbacks. The list is replaced whole through setData.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.util.loadImage
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.extensions.LayoutContainer

/**
 * The admin id and admin flag are fixed for the adapter's life, so a change in either needs a new
 * adapter.
 */
class GroupChatInfoAdapter(
        private val groupAdminId: String?,
        private val isGroupAdmin: Boolean,
        private val onAddMembersClicked: () -> Unit,
        private val onExistingMemberClicked: (memberId: String) -> Unit
) : RecyclerView.Adapter<GroupChatInfoAdapter.GroupChatInfoViewHolder>() {

    companion object {
        private const val ADD_NEW_MEMBERS_VIEW_TYPE = 0
        private const val EXISTING_MEMBER_VIEW_TYPE = 1
    }

    /**
     * Starts empty, so before setData an admin sees only the add row and a non-admin sees no rows.
     */
    private var data: List<MemberModel> = emptyList()

    abstract class GroupChatInfoViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        // Each holder reads item its own way: the add row ignores it and is bound with null.
        abstract fun <T : Any> bind(item: T?)
    }

    inner class AddNewMembersViewHolder(
            containerView: View
    ) : GroupChatInfoViewHolder(containerView) {

        override fun <T : Any> bind(item: T?) {
            containerView.setOnClickListener { onAddMembersClicked() }
        }
    }

    inner class ExistingMemberViewHolder(
            containerView: View
    ) : GroupChatInfoViewHolder(containerView) {

        override fun <T : Any> bind(item: T?) {
            if (item == null) return
            // Smart cast for the rest of bind; an item of another type throws ClassCastException
            // here.
            item as MemberModel

            // Null when no one is signed in; then no member id matches and every row shows its
            // name and opens its profile.
            val userId = FirebaseAuth.getInstance().uid

            containerView.findViewById<TextView>(R.id.searchChannelTitleTextView).text =
                    //if me, should show Me instead
                    if (item.id == userId) {
                        // A recycled row drops the listener of the member it showed before.
                        containerView.setOnClickListener(null)
                        containerView.context.getString(R.string.you)
                    } else {
                        containerView.setOnClickListener { onExistingMemberClicked(item.id) }
                        item.name
                    }

            // The item_search_result layout's verified icon is hidden on every member row.
            containerView.findViewById<ImageView>(R.id.searchVerifiedImageView).visibility = View.GONE

            // Marks only the admin's row; when groupAdminId is null, no row is marked.
            containerView.findViewById<TextView>(R.id.channelOwnerTextView).visibility = when(item.id == groupAdminId) {
                true -> View.VISIBLE
                else -> View.GONE
            }


            // A null picture shows the placeholder. This test is true only for an empty string, so
            // a whitespace-only url still goes to loadImage.
            item.picture?.let { url ->
                if (url.isEmpty() && url.isBlank()) {
                    containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView)
                            .setImageDrawable(ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder))
                } else {
                    containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView)
                            .loadImage(
                                    containerView.context,
                                    url,
                                    ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder),
                                    true,
                                    true
                            )
                }
            } ?: containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView)
                    .setImageDrawable(ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder))
        }
    }


    /**
     * Any view type other than ADD_NEW_MEMBERS_VIEW_TYPE gets a member row.
     */
    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): GroupChatInfoViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ADD_NEW_MEMBERS_VIEW_TYPE -> AddNewMembersViewHolder(
                    layoutInflater.inflate(R.layout.item_add_new_members, parent, false)
            )
            else -> ExistingMemberViewHolder(
                    layoutInflater.inflate(R.layout.item_search_result, parent, false)
            )
        }
    }

    /**
     * Example: 3 members give 4 rows for an admin (add row plus 3) and 3 rows otherwise.
     */
    override fun getItemCount(): Int = when (isGroupAdmin) {
        true -> data.size + 1
        else -> data.size
    }

    override fun onBindViewHolder(
            holder: GroupChatInfoViewHolder,
            position: Int
    ) {

        //if the member is the admin show the add membership button
        when (isGroupAdmin) {
            true -> {
                when (position) {
                    // Position 0 is the add row, so member rows read data one index back: position
                    // 2 shows data[1].
                    0 -> holder.bind(null)
                    else -> holder.bind(data[position - 1])
                }
            }
            else -> holder.bind(data[position])
        }

    }

    /**
     * Must agree with onBindViewHolder: only an admin's position 0 gets the add-row holder, which
     * ignores its item.
     */
    override fun getItemViewType(position: Int): Int =
            when (isGroupAdmin && position == 0) {
                true -> ADD_NEW_MEMBERS_VIEW_TYPE
                else -> EXISTING_MEMBER_VIEW_TYPE
            }

    //setnewdata
    fun setData(data: List<MemberModel>) {
        this.data = data
        // Rebinds every row, since the whole list may have changed.
        notifyDataSetChanged()
    }
}
