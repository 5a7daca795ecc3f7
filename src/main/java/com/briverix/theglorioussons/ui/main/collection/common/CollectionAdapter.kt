/*
 * Shows one collection category, chosen by a Stamps value, in a RecyclerView: one header row at
 * position 0 and then one row for each model given to setData. getItemViewType picks the header
 * kind (an empty dummy for public collections, a selection prompt for concerts and albums, a title
 * and description block otherwise) and one row kind per category. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder hands either a Pair of resource values or a list item to
 * the holder's generic bind. Each holder casts that item to the model it expects, so the list must
 * only hold models of the category given as type. Clicks leave through the constructor callbacks.
 */
package com.briverix.theglorioussons.ui.main.collection.common

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.GlideApp
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.model.collection.BadgeModel
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.model.collection.RewardStatus
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.main.collection.Stamps
import com.briverix.theglorioussons.util.loadImage

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_album.view.albumRoot
import kotlinx.android.synthetic.main.item_album.view.itemAlbumImageView
import kotlinx.android.synthetic.main.item_album.view.itemAlbumSubtitleTextView
import kotlinx.android.synthetic.main.item_album.view.itemAlbumTitleTextView
import kotlinx.android.synthetic.main.item_badge.view.badgeItemCircle
import kotlinx.android.synthetic.main.item_badge.view.badgeItemImageView
import kotlinx.android.synthetic.main.item_badge.view.badgeItemTextView
import kotlinx.android.synthetic.main.item_badge_info.view.details
import kotlinx.android.synthetic.main.item_badge_info.view.mediaTitle
import kotlinx.android.synthetic.main.item_concert.view.itemConcertDateLocTextView
import kotlinx.android.synthetic.main.item_concert.view.itemConcertTitleTextView
import kotlinx.android.synthetic.main.item_merch.view.merchItemCount
import kotlinx.android.synthetic.main.item_reward.view.itemRewardCheckedImageView
import kotlinx.android.synthetic.main.item_reward.view.itemRewardDescriptionTextView
import kotlinx.android.synthetic.main.item_reward.view.itemRewardLockedLayout
import kotlinx.android.synthetic.main.item_reward.view.itemRewardTitleTextView
import kotlinx.android.synthetic.main.item_selection_prompt.view.divider
import kotlinx.android.synthetic.main.item_selection_prompt.view.itemDescription

/**
 * isPublicCollection replaces the header with an empty dummy row. onItemClicked receives a model
 * id, or null from the selection prompt's button. onAlbumImageClicked and onMerchItemClicked
 * receive the loaded bitmap, the image string and the ImageView it was drawn into. Every callback
 * defaults to a no-op.
 */
class CollectionAdapter constructor(
    private val isPublicCollection: Boolean = false,
    private val type: Stamps,
    private val onItemClicked: (id: String?) -> Unit = {},
    private val onAlbumImageClicked: (bitmap: Bitmap, image: String, imageView: ImageView) -> Unit = { _: Bitmap, _: String, _: ImageView -> },
    private val onMerchItemClicked: (bitmap: Bitmap, image: String, imageView: ImageView) -> Unit = { _: Bitmap, _: String, _: ImageView -> }
) : RecyclerView.Adapter<CollectionAdapter.BaseViewHolder>() {

    // View type ids only need to be distinct. onCreateViewHolder sends any id it does not match,
    // DUMMY_VIEW_TYPE included, to the dummy holder.
    companion object {
        private const val BADGE_VIEW_TYPE = 0
        private const val REWARD_VIEW_TYPE = 1
        private const val CONCERTS_VIEW_TYPE = 2
        private const val ALBUMS_VIEW_TYPE = 3
        private const val MERCH_VIEW_TYPE = 4
        private const val BADGE_INFO_VIEW_TYPE = 5
        private const val SELECTION_INFO_VIEW_TYPE = 6
        private const val DUMMY_VIEW_TYPE = 7
    }

    // Holds the rows without the header, so list index i is shown at adapter position i + 1.
    // Despite the name, it holds models of whatever category type selects.
    private var badges: List<BaseModel> = emptyList()
    // Keeps the given list itself and redraws every row. If that list is later changed without
    // another setData call, getItemCount and the bound rows fall out of step.
    fun setData(badges: List<BaseModel>) {
        this.badges = badges
        notifyDataSetChanged()
    }

    // Position 0 is a header item; data items follow it.
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                // For example, a public collection gets the dummy header for every type, a
                // non-public CONCERTS list gets the selection prompt, and a non-public BADGES list
                // gets the info header.
                if (isPublicCollection) DUMMY_VIEW_TYPE else if (type == Stamps.CONCERTS || type == Stamps.ALBUMS) SELECTION_INFO_VIEW_TYPE else BADGE_INFO_VIEW_TYPE
            }

            else -> {
                // Because this when is an expression it must cover every Stamps value, so a new
                // category needs a branch here as well as a holder and a header Pair below.
                when (type) {
                    Stamps.BADGES -> BADGE_VIEW_TYPE
                    Stamps.REWARDS -> REWARD_VIEW_TYPE
                    Stamps.CONCERTS -> CONCERTS_VIEW_TYPE
                    Stamps.ALBUMS -> ALBUMS_VIEW_TYPE
                    Stamps.MERCH -> MERCH_VIEW_TYPE
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            BADGE_VIEW_TYPE -> BadgeViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_badge, parent, false)
            )
            REWARD_VIEW_TYPE -> RewardViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_reward, parent, false)
            )
            CONCERTS_VIEW_TYPE -> ConcertsViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_concert, parent, false)
            )
            ALBUMS_VIEW_TYPE -> AlbumsViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_album, parent, false)
            )
            MERCH_VIEW_TYPE -> MerchViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_merch, parent, false)
            )
            BADGE_INFO_VIEW_TYPE -> {
                CollectionItemInfoViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_badge_info, parent, false)
                )
            }
            SELECTION_INFO_VIEW_TYPE -> {
                SelectionItemInfoViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_selection_prompt, parent, false)
                )
            }
            else -> {
                // Reached for DUMMY_VIEW_TYPE, which only the header of a public collection uses.
                DummyItemViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_dummy_view, parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        // Adds one for the header, so an empty list still shows a count of 1 with only the header.
        return badges.size + 1
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The Pair depends only on type, not on which holder was created. A public collection's
        // dummy holder receives it and ignores it. For BADGES, REWARDS and MERCH both values are
        // string ids read by CollectionItemInfoViewHolder.
        if (position == 0) {
            when (type) {
                Stamps.BADGES -> holder.bind(Pair(R.string.badges_title, R.string.badges_description))
                Stamps.REWARDS -> holder.bind(Pair(R.string.navigation_title_rewards, R.string.rewards_description))
                // For the selection header the second value is a View visibility constant, not a
                // string id, so concerts show the divider and albums hide it.
                Stamps.CONCERTS -> holder.bind(Pair(R.string.concerts_description, View.VISIBLE))
                Stamps.ALBUMS -> holder.bind(Pair(R.string.albums_description, View.INVISIBLE))
                Stamps.MERCH -> holder.bind(Pair(R.string.navigation_title_merch, R.string.merch_description))
            }
        } else {
            // Shifts past the header: position 3 binds badges[2].
            holder.bind(badges[position - 1])
        }
    }

    // bind is generic so every holder can share one onBindViewHolder call. Each subclass casts the
    // item itself, so a model of the wrong class fails with a ClassCastException at bind time, not
    // at setData.
    abstract class BaseViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        abstract fun <T> bind(item: T)
    }

    // Binds a BadgeModel. Because holders are recycled, each branch resets alpha, text, image and
    // listener so that nothing carries over from the previous badge.
    @Suppress("UNCHECKED_CAST")
    inner class BadgeViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            handleBadge(item as BadgeModel)
        }

        private fun handleBadge(item: BadgeModel) {
            with(containerView) {
                // Active badges restore full alpha and become clickable. Inactive ones show the
                // unavailable string at 0.5 alpha, clear the image Glide put into the recycled
                // view, and drop the listener.
                if (item.isActive) {
                    badgeItemTextView.text = item.name
                    val stamp = item.stamp
                    // The stamp is loaded only when present, with the stamp placeholder drawable
                    // passed along to loadImage.
                    if (stamp != null && context != null) {
                        badgeItemImageView.loadImage(context, stamp, ContextCompat.getDrawable(context, R.drawable.ic_stamp_placeholder))
                    }
                    badgeItemTextView.alpha = 1.0f
                    badgeItemCircle.alpha = 1.0f
                    setOnClickListener { onItemClicked(item.id) }
                } else {
                    badgeItemTextView.text = containerView.context.getString(R.string.unavailable)
                    badgeItemTextView.alpha = 0.5f
                    badgeItemCircle.alpha = 0.5f
                    GlideApp.with(containerView.context).clear(badgeItemImageView)
                    setOnClickListener(null)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    inner class RewardViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            handleReward(item as RewardModel)
        }

        /**
         * The title is set for every status. Only the rest of the row depends on whether the
         * reward is available.
         */
        private fun handleReward(item: RewardModel) {
            with(containerView) {
                itemRewardTitleTextView.text = item.title

                // Only AVAILABLE shows the unlocked text and the check mark and reports clicks.
                // Every other status shows the description and the locked overlay and drops the
                // listener. INVISIBLE keeps the check mark's space, so the row does not shift.
                when (item.status) {
                    RewardStatus.AVAILABLE -> with(containerView) {
                        itemRewardDescriptionTextView.text = item.unlocked
                        itemRewardLockedLayout.visibility = View.GONE
                        itemRewardCheckedImageView.visibility = View.VISIBLE
                        setOnClickListener { onItemClicked(item.id) }
                    }
                    else -> with(containerView) {
                        itemRewardDescriptionTextView.text = item.description
                        itemRewardLockedLayout.visibility = View.VISIBLE
                        itemRewardCheckedImageView.visibility = View.INVISIBLE
                        setOnClickListener(null)
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    inner class ConcertsViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            handleConcert(item as ConcertModel)
        }

        private fun handleConcert(item: ConcertModel) {
            with(containerView) {
                itemConcertTitleTextView.text = item.venue
                // The format string receives date, city and country in that order, below the venue
                // used as the title.
                itemConcertDateLocTextView.text = context.getString(R.string.date_city_country_info, item.date, item.city, item.country)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    inner class AlbumsViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            handleAlbum(item as AlbumModel)
        }

        private fun handleAlbum(item: AlbumModel) {
            with(containerView) {
                // Clips the image to its view's outline so the drawn bitmap follows that shape.
                itemAlbumImageView.clipToOutline = true
                // A recycled row drops the previous album's listener; placeholders get none.
                setOnClickListener(null)
                val image = item.image
                if (image != null && context != null) {
                    // The listener is set inside the load callback, so the row reports a click
                    // only after loadImage has produced a bitmap to pass on.
                    itemAlbumImageView.loadImage(
                        context, image, ContextCompat.getDrawable(context, R.drawable.ic_rewards_placeholder)
                    ) { bitmap ->
                        setOnClickListener { onAlbumImageClicked(bitmap, image, itemAlbumImageView) }
                    }
                }

                // Placeholder albums are faded to 0.3, hide the subtitle, and draw
                // placeholderImageId through Glide. Real albums reset alpha, visibility and
                // padding, because the recycled view may have shown a placeholder before.
                if (item.isPlaceholder) {
                    albumRoot.alpha = 0.3f
                    itemAlbumSubtitleTextView.visibility = View.GONE
                    GlideApp.with(containerView.context)
                        .load(item.placeholderImageId)
                        .into(itemAlbumImageView)
                } else {
                    itemAlbumImageView.setPadding(0, 0, 0, 0)
                    itemAlbumSubtitleTextView.visibility = View.VISIBLE
                    albumRoot.alpha = 1.0f
                }
                itemAlbumTitleTextView.text = item.title
                itemAlbumSubtitleTextView.text = item.subtitle
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    inner class MerchViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            handleMerch(item as MerchModel)
        }

        private fun handleMerch(item: MerchModel) {
            with(containerView) {
                // These accessors are imported from item_badge's synthetic views but are used on
                // the item_merch layout. They are looked up by id, so item_merch must contain
                // views with those ids.
                badgeItemTextView.text = item.title
                val image = item.image
                if (image != null && context != null) {
                    // Count, alpha and the click listener are applied inside the load callback.
                    badgeItemImageView.loadImage(
                        context, image, ContextCompat.getDrawable(context, R.drawable.ic_stamp_placeholder)
                    ) { bitmap ->
                        if (item.count > 0) {
                            // Inside with(containerView) this is the whole row's alpha. The child
                            // alphas set below stack on it, so a faded child in a faded row draws
                            // at about 0.3 × 0.3 ≈ 0.09.
                            alpha = 1.0f
                            merchItemCount.visibility = View.VISIBLE
                            merchItemCount.text = item.count.toString()
                            badgeItemTextView.alpha = 1.0f
                            badgeItemImageView.alpha = 1.0f
                            setOnClickListener { onMerchItemClicked(bitmap, image, badgeItemImageView) }
                        } else {
                            alpha = 0.3f
                            merchItemCount.visibility = View.GONE
                            badgeItemTextView.alpha = 0.3f
                            badgeItemImageView.alpha = 0.3f
                            setOnClickListener(null)
                        }
                    }
                } else {
                    // Without an image there is no bitmap to open, so the row only shows its own
                    // count and the placeholder.
                    GlideApp.with(containerView.context).clear(badgeItemImageView)
                    // Uses the same count rule as the callback branch.
                    alpha = if (item.count > 0) 1.0f else 0.3f
                    merchItemCount.visibility = if (item.count > 0) View.VISIBLE else View.GONE
                    merchItemCount.text = item.count.toString()
                    // Copies the row alpha onto the children, so the title and image fade twice,
                    // as they do in the callback branch.
                    badgeItemTextView.alpha = alpha
                    badgeItemImageView.alpha = alpha
                    setOnClickListener(null)
                }
            }
        }
    }

    // Header for BADGES, REWARDS and MERCH. The cast only checks for a Pair, because its type
    // arguments are erased, and both values are passed to getString. A non-string id in either
    // slot throws a Resources.NotFoundException.
    @Suppress("UNCHECKED_CAST")
    inner class CollectionItemInfoViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            with(containerView) {
                item as Pair<Int, Int>
                mediaTitle.text = resources.getString(item.first)
                details.text = resources.getString(item.second)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    inner class SelectionItemInfoViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            with(containerView) {
                // Here second is a visibility constant, which goes straight to setVisibility,
                // while first is a string id.
                item as Pair<Int, Int>
                itemDescription.text = resources.getString(item.first)
                divider.visibility = item.second
                // selectButton is looked up by id, not through a synthetic import. Its click
                // passes null instead of an item id, so the callback can tell the prompt apart
                // from a row click.
                findViewById<TextView>(R.id.selectButton).setOnClickListener { onItemClicked(null) }
            }
        }
    }

    // Used for the header of a public collection. It binds nothing, so the header row shows only
    // the static item_dummy_view layout.
    inner class DummyItemViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
        }
    }
}
