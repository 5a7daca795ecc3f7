/*
 * Tells DiffUtil how the media list changed: rows match by id, and a matched row counts as changed
 * only when the URLs it shows differ.
 */
package com.briverix.theglorioussons.ui.main.media.list

import androidx.recyclerview.widget.DiffUtil

import com.briverix.theglorioussons.data.local.MediaModel

class MediaDiffCallback(
    private val oldMediaList: List<MediaModel>,
    private val newMediaList: List<MediaModel>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldMediaList.size

    override fun getNewListSize() = newMediaList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
      oldMediaList[oldItemPosition].id == newMediaList[newItemPosition].id

    /**
     * videoUrl is compared only when both sides have one. For example, an old videoUrl of null, a
     * new videoUrl that is set, and an equal photoUrl give true, so no rebind is dispatched.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem: MediaModel = oldMediaList[oldItemPosition]
        val newItem: MediaModel = newMediaList[newItemPosition]
        if (oldItem.videoUrl != null && newItem.videoUrl != null)
            return oldItem.photoUrl.equals(newItem.photoUrl, ignoreCase = false)
                    && oldItem.videoUrl == newItem.videoUrl
        else
            return oldItem.photoUrl.equals(newItem.photoUrl, ignoreCase = false)
    }
}
