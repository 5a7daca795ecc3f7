/*
 * Shows playlist items as RecyclerView rows, each with a title and a subtitle, and reports a
 * tapped row's position through the constructor callback. Rows are inflated from item_playlist and
 * filled in bind. setData swaps in the whole list and redraws every row.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.PlaylistItemModel

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_playlist.view.*

class MediaPlayerPlaylistAdapter(private val onPlaylistItemClicked: (Int) -> Unit) :
    RecyclerView.Adapter<MediaPlayerPlaylistAdapter.PlaylistItemViewHolder>() {

    // Holds the same list object passed to setData. It is empty until the first call, so the list
    // shows no rows before then.
    private var playlist: List<PlaylistItemModel> = emptyList()

    inner class PlaylistItemViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: PlaylistItemModel) {
            containerView.playlistItemTitleTextView.text = item.title
            containerView.playlistItemAlbumTextView.text = item.subtitle
            // The position is read at click time rather than at bind, so it follows later moves.
            // It is RecyclerView.NO_POSITION (-1) when the holder no longer maps to an item.
            containerView.setOnClickListener { onPlaylistItemClicked(adapterPosition) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistItemViewHolder {
        return PlaylistItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
        )
    }

    override fun getItemCount(): Int = playlist.size

    override fun onBindViewHolder(holder: PlaylistItemViewHolder, position: Int) {
        holder.bind(playlist[position])
    }

    fun setData(playlist: List<PlaylistItemModel>) {
        this.playlist = playlist
        notifyDataSetChanged()
    }
}
