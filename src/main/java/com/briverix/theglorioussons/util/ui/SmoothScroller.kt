/*
 * A RecyclerView smooth scroller that moves at a fixed 50 milliseconds per inch and stops with the
 * target item's top aligned to the list's top.
 */
package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearSmoothScroller

class SmoothScroller(context: Context) : LinearSmoothScroller(context) {

    private var positionToScroll = 0

    companion object {

        private const val MILLISECONDS_PER_INCH = 50f
    }

    fun setPositionToScroll(position: Int) {
        this.positionToScroll = position
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // The time is spread over the screen's dots per inch. For example, at 480 dpi, 50 / 480
        // gives about 0.104 milliseconds per pixel.
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
    }

    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }
}
