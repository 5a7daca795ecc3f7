package com.briverix.theglorioussons.ui.main.media.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.util.convertDpToPixel

/**
 * Spacing of the two-column media grid. Every card gets the same margin on each side, so two
 * neighbours are twice that apart; with the list's own 12dp padding the margins add up to the
 * 40dp that MediaFragment takes off the screen width.
 */
class MediaItemDecoration : RecyclerView.ItemDecoration() {

    companion object {
        private const val ITEM_SPACING_DP = 4f
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = view.context.convertDpToPixel(ITEM_SPACING_DP).toInt()
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
