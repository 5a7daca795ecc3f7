/*
 * Fills a RecyclerView with one header row at position 0 that shows a description string, followed
 * by one row per model in items. The constructor's type decides whether every non-header row is a
 * concert or an album, and the row holders cast each model to match. setData replaces the whole
 * list, while updateItem swaps one entry by id and refreshes only its row. Taps are passed to the
 * constructor callbacks: a row tap sends the item id, and an album image tap sends the loaded
 * bitmap, its URL and the image view.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.GlideApp
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_album_selection.view.*
import kotlinx.android.synthetic.main.item_concert_selection.view.*
import kotlinx.android.synthetic.main.item_selection_info.view.*

class SelectionAdapter(private val type: Selection,
                       private val onItemClicked: (itemId: String) -> Unit = {},
                       private val onAlbumImageClicked: (image: Bitmap, imageUrl: String, shareView: ImageView) -> Unit = { _, _, _ -> }) : RecyclerView.Adapter<SelectionAdapter.BaseViewHolder>() {
    // The info type is returned only for position 0, and the other two types come from the
    // constructor's type.
    companion object {
        private const val CONCERTS_VIEW_TYPE = 0
        private const val ALBUMS_VIEW_TYPE = 1
        private const val INFO_VIEW_TYPE = 2
    }

    // Holds models only, without the header, so adapter position = items index + 1.
    private var items = mutableListOf<BaseModel>()


    // Stores a copy of the given list and redraws every row.
    fun setData(badges: List<BaseModel>) {
        items = badges.toMutableList()
        notifyDataSetChanged()
    }

    // Casts every item to ConcertModel, so the list must hold only concerts. If no id matches,
    // firstOrNull gives null, indexOf returns -1 and the assignment throws. The +1 skips the
    // header: index 2 becomes adapter position 3.
    fun updateItem(item: ConcertModel) {
        val index = items.indexOf(items.firstOrNull { (it as ConcertModel).id == item.id })
        items[index] = item
        notifyItemChanged(items.indexOf(item).plus(1))
    }

    // Same rules as the concert overload: every item must be an AlbumModel, an unknown id throws,
    // and the notified position is index + 1.
    fun updateItem(item: AlbumModel) {
        val index = items.indexOf(items.firstOrNull { (it as AlbumModel).id == item.id })
        items[index] = item
        notifyItemChanged(items.indexOf(item).plus(1))
    }

    override fun getItemViewType(position: Int) = when (position) {
        0 -> INFO_VIEW_TYPE
        else -> when(type) {
            Selection.CONCERTS -> CONCERTS_VIEW_TYPE
            Selection.ALBUMS -> ALBUMS_VIEW_TYPE
        }
    }

    // Any view type other than the concert and album types gets the info holder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = when(viewType) {
        CONCERTS_VIEW_TYPE -> ConcertsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_concert_selection,
            parent, false))
        ALBUMS_VIEW_TYPE -> AlbumsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_album_selection,
            parent, false))
        else -> CollectionItemInfoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selection_info,
            parent, false))
    }

    // The header binds a string resource id picked by type. Other rows bind items[position - 1],
    // so position 1 shows items[0].
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when(position) {
            0 -> when(type) {
                Selection.CONCERTS -> holder.bind(R.string.concerts_description)
                Selection.ALBUMS -> holder.bind(R.string.albums_description)
            }
            else -> holder.bind(items[position.minus(1)])
        }
    }

    // The header is always counted, so an empty list still shows one row.
    override fun getItemCount() = items.size.plus(1)

    // Each subclass casts T to the type it expects, and any other type throws ClassCastException.
    abstract class BaseViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        abstract fun <T> bind(item: T)
    }

    inner class ConcertsViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
           handleConcert(item as ConcertModel)
        }

        /**
         * Shows the venue, the date, city and country in one formatted string, and a selected or
         * unselected marker from isActive.
         */
        private fun handleConcert(item: ConcertModel) {
            containerView.itemConcertTitleTextView.text = item.venue
            containerView.itemConcertDateLocTextView.text =
                containerView.context.getString(R.string.date_city_country_info, item.date, item.city, item.country)
            // Both branches set a drawable, so a recycled row never keeps the previous item's
            // marker.
            if (item.isActive) {
                containerView.itemConcertSelectedImageView.setImageDrawable(containerView.context.getDrawable(R.drawable.ic_selected))
            } else {
                containerView.itemConcertSelectedImageView.setImageDrawable(containerView.context.getDrawable(R.drawable.ic_unselected))
            }
            // A tap sends nothing when the id is null.
            containerView.setOnClickListener {
                item.id?.let(onItemClicked)
            }
        }
    }

    inner class AlbumsViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            handleAlbum(item as AlbumModel)
        }

        private fun handleAlbum(item: AlbumModel) {
            // The image click listener is set again once an image URL has loaded. With no image
            // URL, a recycled row's load is cleared, which shows the placeholder.
            containerView.itemAlbumImageView.setOnClickListener(null)
            if (item.image == null) GlideApp.with(containerView.context).clear(containerView.itemAlbumImageView)
            // The listener set in the load callback captures this item's bitmap and url.
            item.image?.let { url ->
                containerView.context?.let { context ->
                    containerView.itemAlbumImageView.clipToOutline = true
                    containerView.itemAlbumImageView.loadImage(
                        context,
                        url,
                        context.getDrawable(R.drawable.ic_album_placeholder)) { bitmap ->
                        containerView.itemAlbumImageView.setOnClickListener {
                            onAlbumImageClicked(
                                bitmap,
                                url,
                                containerView.itemAlbumImageView
                            )
                        }
                    }
                }
            }
            containerView.itemAlbumTitleTextView.text = item.title
            // A null or empty subtitle is hidden with GONE, so it takes no space in the row.
            if (item.subtitle.isNotNullNorEmpty()) {
                containerView.itemAlbumSubtitleTextView.text = item.subtitle
                containerView.itemAlbumSubtitleTextView.visibility = View.VISIBLE
            } else {
                containerView.itemAlbumSubtitleTextView.visibility = View.GONE
            }
            // Both branches set a drawable, so the marker is reset on recycled rows.
            if (item.isActive) {
                containerView.itemAlbumSelectedImageView.setImageDrawable(containerView.context.getDrawable(R.drawable.ic_selected))
            } else {
                containerView.itemAlbumSelectedImageView.setImageDrawable(containerView.context.getDrawable(R.drawable.ic_unselected))
            }
            containerView.setOnClickListener {
                item.id?.let(onItemClicked)
            }
        }
    }

    // The header holder takes a string resource id as an Int.
    class CollectionItemInfoViewHolder(containerView: View) : BaseViewHolder(containerView) {
        override fun <T> bind(item: T) {
            containerView.infoTextView.text = containerView.resources.getString(item as Int)
        }
    }
}
