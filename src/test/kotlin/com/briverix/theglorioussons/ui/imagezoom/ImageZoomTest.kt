/*
 * Checks that the zoom screen loads the image stored at the path given in IMAGE_URL_EXTRA, hides
 * its transition view once loaded, and closes from its close button. Started without that extra,
 * the screen finishes during setup.
 */
package com.briverix.theglorioussons.ui.imagezoom

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.image
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 28: the zoomed album or merch image. */
@RunWith(RobolectricTestRunner::class)
class ImageZoomTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun zoomShowsTheStoredImageAndClosesWithoutAUrl() {
        // Stores an image at img/z.png so that the activity has something to load.
        image("img/z.png")
        val context = RuntimeEnvironment.getApplication()
        val zoom = Robolectric.buildActivity(ImageZoomActivity::class.java, Intent(context, ImageZoomActivity::class.java)
            .putExtra(ImageZoomActivity.IMAGE_URL_EXTRA, "img/z.png")).setup().get()
        assertFalse(zoom.isFinishing)
        val zoomed = zoom.findViewById<ImageView>(R.id.zoomImageView)
        // The image loads asynchronously, so the test waits until the view holds a bitmap.
        TestBackend.awaitIdle { zoomed.drawable is BitmapDrawable }
        assertTrue(zoomed.drawable is BitmapDrawable)
        // One more idle step passes before the transition view is expected to be gone.
        TestBackend.idle(1)
        assertEquals(View.GONE, zoom.findViewById<View>(R.id.zoomImageTransitionView).visibility)
        zoom.findViewById<View>(R.id.zoomImageClose).performClick()
        assertTrue(zoom.isFinishing)

        val noUrl = Robolectric.buildActivity(ImageZoomActivity::class.java,
            Intent(context, ImageZoomActivity::class.java)).setup().get()
        assertTrue(noUrl.isFinishing)
    }
}
