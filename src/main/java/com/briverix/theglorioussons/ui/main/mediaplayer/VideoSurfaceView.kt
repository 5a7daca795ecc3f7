/*
 * Acts as a video SurfaceView that sizes itself to the video's aspect ratio within the parent's
 * limits. The video size comes either from setVideoSize or from onVideoSizeChanged when the view
 * is registered with a MediaPlayer. Only onVideoSizeChanged also fixes the surface buffer size and
 * requests layout; setVideoSize just stores values for the next measure pass.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

class VideoSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), MediaPlayer.OnVideoSizeChangedListener {
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
    }

    // Sizes the view to keep the video's aspect ratio within the given measure specs.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no video size, these give the spec size for AT_MOST or EXACTLY and 0 for
        // UNSPECIFIED.
        var width = View.getDefaultSize(videoWidth, widthMeasureSpec)
        var height = View.getDefaultSize(videoHeight, heightMeasureSpec)

        if (videoWidth > 0 && videoHeight > 0) {
            val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
            val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
            width = widthSize
            val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
            val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
            height = heightSize

            if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
                // Compares aspect ratios by cross-multiplying instead of dividing. For example, a
                // 1080x1080 EXACTLY spec with a 1920x1080 video gives 2,073,600 > 1,166,400, so
                // height becomes 1080*1080/1920 = 607 with integer division.
                if (videoWidth * height < width * videoHeight) {
                    width = videoWidth * height / videoHeight
                } else if (videoWidth * height > width * videoHeight) {
                    height = videoHeight * width / videoWidth
                }
            } else if (widthMode == View.MeasureSpec.EXACTLY) {
                height = videoHeight * width / videoWidth
                if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize
                }
            } else if (heightMode == View.MeasureSpec.EXACTLY) {
                width = videoWidth * height / videoHeight
                if (widthMode == View.MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize
                }
            } else {
                // Starts from the video's own size and shrinks it to fit each AT_MOST limit,
                // height first. For example, a 1920x1080 video under a width limit of 1000 gets h
                // = 1080*1000/1920 = 562 and w = 1000.
                var w = videoWidth
                var h = videoHeight
                if (heightMode == View.MeasureSpec.AT_MOST && h > heightSize) {
                    w = videoWidth * heightSize / videoHeight
                    h = heightSize
                }
                if (widthMode == View.MeasureSpec.AT_MOST && w > widthSize) {
                    h = videoHeight * widthSize / videoWidth
                    w = widthSize
                }
                width = w
                height = h
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        // The size is read from the player, not from the callback's width and height arguments.
        videoWidth = mp.videoWidth
        videoHeight = mp.videoHeight

        // A zero size leaves the buffer and layout untouched, and onMeasure then falls back to
        // default sizes.
        if (videoWidth != 0 && videoHeight != 0) {
            holder.setFixedSize(videoWidth, videoHeight)
            requestLayout()
        }
    }
}
