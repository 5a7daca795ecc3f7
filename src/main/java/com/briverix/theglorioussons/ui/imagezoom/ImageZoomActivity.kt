/*
 * Displays one image full screen with pinch zoom, opened through a shared element transition. A
 * caller can first run cacheBitmap, which writes a bitmap as a JPEG into the app cache and returns
 * its file Uri. That Uri, passed as IMAGE_BITMAP_EXTRA, lets the transition view show the image at
 * once. The zoomable view loads IMAGE_URL_EXTRA and is shown when the enter transition ends, and
 * the transition view is removed 500 ms after creation. Without the URL extra the activity
 * finishes.
 */
package com.briverix.theglorioussons.ui.imagezoom

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.transition.Transition
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseActivity
import com.briverix.theglorioussons.util.loadImage
import com.jsibbold.zoomage.ZoomageView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ImageZoomActivity : BaseActivity() {

    companion object {

        const val IMAGE_BITMAP_EXTRA = "ZoomImageActivity.IMAGE_BITMAP_EXTRA"
        const val IMAGE_URL_EXTRA = "ZoomImageActivity.IMAGE_URL_EXTRA"
        /**
         * Every call writes to the same file name, so a newly cached bitmap replaces the previous
         * one.
         */
        private const val TEMPORARY_IMAGE_NAME = "cachedImage"

        /**
         * Returns null when the file can't be opened or written; both failures are logged and not
         * rethrown.
         */
        fun cacheBitmap(context: Context, bitmap: Bitmap): Uri? {
            try {
                val dir = File(context.cacheDir, "BlackBox${File.separator}Cache")

                if (!dir.exists())
                    dir.mkdirs()
                val cachedTargetFile = File(dir, "$TEMPORARY_IMAGE_NAME.jpeg")
                val outStream = FileOutputStream(cachedTargetFile)
                // Quality 100 is the highest JPEG setting, so the cached copy stays as close to
                // the bitmap as JPEG allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                outStream.close()
                return Uri.fromFile(cachedTargetFile)
            } catch (exception: FileNotFoundException) {
                Log.e("ZoomImageActivity", "Saving received message failed with", exception)
            } catch (exception: IOException) {
                Log.e("ZoomImageActivity", "Saving received message failed with", exception)
            }
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_zoom)

        window.sharedElementEnterTransition.addListener(object: Transition.TransitionListener {
            override fun onTransitionStart(p0: Transition?) { }
            override fun onTransitionPause(p0: Transition?) { }
            override fun onTransitionCancel(p0: Transition?) { }
            // Reveals the zoom view only once the shared element has reached its place, so it does
            // not appear during the animation.
            override fun onTransitionEnd(p0: Transition?) {
                findViewById<ZoomageView>(R.id.zoomImageView).visibility = View.VISIBLE
            }

            override fun onTransitionResume(p0: Transition?) { }

        })


        val imageUri = intent.getParcelableExtra<Uri?>(IMAGE_BITMAP_EXTRA)
        imageUri?.let {
            findViewById<ImageView>(R.id.zoomImageTransitionView).setImageURI(it)
        }

        val imageUrl = intent.getStringExtra(IMAGE_URL_EXTRA)
        imageUrl?.let {
            val zoomImageView = findViewById<ZoomageView>(R.id.zoomImageView)
            // finish also runs when loadImage returns null, not only when the URL extra is absent.
            zoomImageView.loadImage(
                this,
                it,
                getDrawable(R.drawable.ic_rewards_placeholder)
            ) ?: finish()
        } ?: finish()

        findViewById<ImageView>(R.id.zoomImageClose).setOnClickListener {
            finish()
        }
        // Hide the transition placeholder once the shared element transition has had time to run
        Handler().postDelayed({
            findViewById<ImageView>(R.id.zoomImageTransitionView).visibility = View.GONE
        }, 500)
    }
}
