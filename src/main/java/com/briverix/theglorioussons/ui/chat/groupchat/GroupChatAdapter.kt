/*
 * Shows user search results as selectable rows in a RecyclerView. setData replaces the whole list,
 * and updateItem copies only the selected flag onto the row with the same objectId and redraws
 * that row. Each bound row shows a selected or unselected icon, the name, an optional username, a
 * verified badge and a photo. A tap hands the row's current SearchUserModel to
 * onSearchResultItemClicked.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_search_result.view.*

class GroupChatAdapter(private val onSearchResultItemClicked: (SearchUserModel) -> Unit):
    RecyclerView.Adapter<GroupChatAdapter.SearchResultViewHolder>() {

    // setData copies elements into this list, so later adds or removals in the caller's list do
    // not change the rows.
    private val data = arrayListOf<SearchUserModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        return SearchResultViewHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        holder.bind(data[position])
    }

    fun setData(data: List<SearchUserModel>) {
        this.data.clear()
        this.data.addAll(data)
        // Every row is rebound, with no item animations.
        notifyDataSetChanged()
    }

    fun updateItem(searchUserModel: SearchUserModel) {
        // Matching is by objectId rather than equality, because data class equality also compares
        // userSelected, which differs between the stored and incoming models. When no row matches,
        // nothing happens.
        data.find { it.objectId == searchUserModel.objectId }?.run {
            this.userSelected = searchUserModel.userSelected
            // indexOf uses data class equality after the flag is copied, so it returns the first
            // equal entry.
            notifyItemChanged(data.indexOf(this))
        }
    }

    inner class SearchResultViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: SearchUserModel) {
            // Every view property is set on each bind because recycled views keep the previous
            // row's state.
            containerView.searchItemSelectedImageView.visibility = View.VISIBLE
            containerView.searchItemSelectedImageView.setImageDrawable(
                if (item.userSelected) ContextCompat.getDrawable(containerView.context, R.drawable.ic_selected)
                else ContextCompat.getDrawable(containerView.context, R.drawable.ic_unselected)
            )
            containerView.searchChannelTitleTextView.text = item.name
            // The placeholder is set first, so a recycled row starts without the previous user's
            // picture.
            containerView.searchProfilePictureImageView.setImageDrawable(ContextCompat
                .getDrawable(containerView.context, R.drawable.ic_profile_placeholder))
            if (item.username.isNotNullNorEmpty()) {
                containerView.searchChannelUsernameTextView.visibility = View.VISIBLE
                containerView.searchChannelUsernameTextView.text =
                    containerView.context.getString(R.string.username_prefix, item.username)
            } else
                containerView.searchChannelUsernameTextView.visibility = View.GONE
            // The verified badge is shown only when item.verified is true.
            containerView.searchVerifiedImageView.visibility =
                if (item.verified) View.VISIBLE
                else View.GONE

            // An empty photo shows the placeholder, otherwise the photo is loaded
            item.photo?.let {
                (if (it.isEmpty() && it.isBlank()) {
                    // Only a zero-length photo reaches this branch, because a whitespace-only
                    // string is not empty and goes to loadImage.
                    containerView.searchProfilePictureImageView.setImageDrawable(
                        ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder)
                    )
                } else {
                    // The photo string is passed as a Firebase reference with circle crop, and the
                    // placeholder is handed to loadImage as well.
                    containerView.searchProfilePictureImageView.loadImage(
                        containerView.context, it,
                        ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder),
                        isFirebaseReference = true,
                        isCircleCrop = true
                    )
                }) ?: containerView.searchProfilePictureImageView.setImageDrawable(
                    ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder)
                )
            }?: containerView.searchProfilePictureImageView.setImageDrawable(
                ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder)
            )

            // Each bind replaces the listener, so a recycled view never keeps an earlier row's
            // click handler.
            containerView.setOnClickListener {
                // adapterPosition is read at click time rather than captured at bind, so the
                // clicked item follows later inserts and removals. A row tapped while the list is
                // being replaced has no position yet, and the tap is dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onSearchResultItemClicked(data[adapterPosition])
                }
            }
        }
    }
}
