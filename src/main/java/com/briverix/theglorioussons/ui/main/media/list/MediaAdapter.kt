/*
 * Shows media entries in a RecyclerView and, for entries whose storage paths are not yet resolved,
 * first turns them into download URLs through Firebase Storage. updateMedia replaces the list
 * using a DiffUtil diff, and binding either fills the row or starts URL resolution. When
 * resolution finishes, the model is marked parsed, passed to onUrlGenerated and its row is
 * refreshed, so the next bind fills the views.
 */
package com.briverix.theglorioussons.ui.main.media.list

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.util.AUDIO_TYPE
import com.briverix.theglorioussons.util.VIDEO_TYPE
import com.briverix.theglorioussons.util.getFormattedDate
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference

/**
 * storageRef is the root that stored paths are resolved against, and onUrlGenerated receives each
 * model once its URLs are resolved.
 */
class MediaAdapter(
    private var storageRef: StorageReference,
    var onMediaClicked: (MediaModel) -> Unit,
    private var onUrlGenerated: (MediaModel) -> Unit
) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

    private var contentWidth: Int? = null

    private var mediaList = mutableListOf<MediaModel>()

    /**
     * The diff must be computed before mediaList is cleared, because MediaDiffCallback keeps a
     * reference to this same list object; clearing first would make the old and new lists
     * identical and dispatch no changes.
     */
    fun updateMedia(newMediaList: List<MediaModel>, contentWidth: Int) {
        this.contentWidth = contentWidth
        val result = DiffUtil.calculateDiff(MediaDiffCallback(mediaList, newMediaList))
        mediaList.clear()
        mediaList.addAll(newMediaList)
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MediaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
        return MediaViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(mediaList[position])
    }

    override fun getItemCount() = mediaList.size

    inner class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        /**
         * An unparsed item only starts resolution here, and its views are filled on the rebind
         * that saveMediaModel triggers.
         */
        fun bind(item: MediaModel) {
            if (!item.hasParsedUrl) {
                parseMedia(item)
            } else {
                loadData(item)
            }
        }

        private fun loadData(mediaModel: MediaModel) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.timeStamp).text = mediaModel.date.getFormattedDate()
                findViewById<AppCompatTextView>(R.id.mediaTitle).text = mediaModel.title
                findViewById<AppCompatTextView>(R.id.mediaDescription).text = mediaModel.text
                val imageView = findViewById<ImageView>(R.id.mediaPreview)
                Glide.with(this)
                    .load(mediaModel.photoUrl)
                    .placeholder(context.getDrawable(R.drawable.ic_media_placeholder))
                    .into(imageView)

                // Holders are reused, so without clearing the listener a row with no video would
                // keep the previous item's click action.
                if (mediaModel.videoUrl != null) {
                    findViewById<CardView>(R.id.cardView).setOnClickListener {
                        onMediaClicked(mediaModel)
                    }
                } else {
                    findViewById<CardView>(R.id.cardView).setOnClickListener(null)
                }

                // A non-empty playlist takes precedence over the type, and if no branch matches,
                // the icon is left as it was.
                if (!mediaModel.playlist.isNullOrEmpty()) {
                    findViewById<ImageView>(R.id.mediaTypeImageView).setImageDrawable(context.getDrawable(R.drawable.ic_playlist_symbol))
                }else if (mediaModel.type == VIDEO_TYPE) {
                    findViewById<ImageView>(R.id.mediaTypeImageView).setImageDrawable(context.getDrawable(R.drawable.ic_video_symbol))
                }else if (mediaModel.type == AUDIO_TYPE){
                    findViewById<ImageView>(R.id.mediaTypeImageView).setImageDrawable(context.getDrawable(R.drawable.ic_audio_symbol))
                }
            }

        }


        // Resolves the storage paths to download URLs (photo first, then video) before saving the model.
        private fun parseMedia(model: MediaModel): Task<out Any?>? {
            // continueWith runs once the earlier task completes, so the video path is resolved
            // only after the photo task, and the model is saved after both. If photoUrl is null,
            // getDownloadURL returns null, no chain is built, and the model is neither saved nor
            // marked parsed.
            return if (model.videoUrl != null) {
                getDownloadURL(model, model.photoUrl, true)?.continueWith {
                    getDownloadURL(model, model.videoUrl, false)?.continueWith {
                        saveMediaModel(model)
                    }
                }
            } else {
                getDownloadURL(model, model.photoUrl, true)?.continueWith {
                    saveMediaModel(model)
                }
            }
        }

        fun getDownloadURL(
            model: MediaModel,
            path: String?,
            isPhoto: Boolean
        ): Task<Uri>? {
            // The success listener writes the URL back into the model's own field, replacing the
            // storage path. A null path yields a null task.
            return path?.let {
                val pathReference = storageRef.child(path)
                pathReference.downloadUrl.addOnSuccessListener {
                    if (isPhoto) {
                        model.photoUrl = it.toString()
                    } else {
                        model.videoUrl = it.toString()
                    }
                }
            }
        }

        fun saveMediaModel(mediaModel: MediaModel) {
            mediaModel.hasParsedUrl = true
            onUrlGenerated(mediaModel)
            // The holder may have been recycled while the URLs were loading, so the row is found
            // by the model, not by the holder.
            val position = mediaList.indexOf(mediaModel)
            // indexOf returns -1, the same value as NO_POSITION, when the model is no longer in
            // the list, for example after updateMedia has replaced it.
            if (position == RecyclerView.NO_POSITION) return
            mediaList[position] = mediaModel
            // The rebind reaches bind again, which now takes the loadData branch because
            // hasParsedUrl is true.
            notifyItemChanged(position)
        }
    }
}
