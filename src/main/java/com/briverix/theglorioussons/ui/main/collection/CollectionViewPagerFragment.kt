/*
 * Hosts the collection screen, made of a header fragment, a tabbed pager of collection fragments
 * and two slide-up overlays: badge details with a share button, and a web page view. Arguments set
 * in newInstance feed both the header and the pager adapter. Child fragments call back through
 * CollectionController.View to open or close the overlays. TabsUpdateListeners pushes new counts
 * that reach the tab titles through setData. Opening or closing an overlay hides or shows
 * MainActivity's navigation bar, and for badge details also its media player and live button.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.header.HeaderFragment
import com.briverix.theglorioussons.util.DEFAULT_TRANSLATE_ANIMATION_DURATION
import com.briverix.theglorioussons.util.animateTranslationY
import com.briverix.theglorioussons.util.getBitmapUriFromStamp
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.synthetic.main.fragment_badge_collection.view.*

class CollectionViewPagerFragment : Fragment(), CollectionController.View, TabsUpdateListeners {

    companion object {
        const val BADGES_RECYCLER_VIEW_PADDING_BOTTOM = "BADGES_RECYCLER_VIEW_PADDING_BOTTOM"
        const val IS_VIEWING_PUBLIC_PROFILE = "IS_VIEWING_PUBLIC_PROFILE"
        private const val ITEMS_COUNT_ARRAY = "ITEMS_COUNT_ARRAY"
        const val USER_ID = "USER_ID"

        /**
         * Everything the screen needs goes into the arguments bundle, so it survives fragment
         * recreation; a null itemsCountArray is read back by initViewPager as no counts.
         */
        fun newInstance(
            paddingBottom: Int,
            isPublicProfile: Boolean,
            userId: String,
            itemsCountArray: Array<String>?
        ): CollectionViewPagerFragment {
            return CollectionViewPagerFragment().apply {
                arguments = Bundle().apply {
                    putInt(BADGES_RECYCLER_VIEW_PADDING_BOTTOM, paddingBottom)
                    putBoolean(IS_VIEWING_PUBLIC_PROFILE, isPublicProfile)
                    putString(USER_ID, userId)
                    putStringArray(ITEMS_COUNT_ARRAY, itemsCountArray)
                }
            }
        }
    }

    // Kept while the fragment instance lives, so initViewPager reuses it when the view is
    // recreated; cleared in onDestroy.
    private var viewPagerAdapter: CollectionViewPagerAdapter? = null
    // Latest counts from refreshTabsTitles; these take precedence over the ITEMS_COUNT_ARRAY
    // argument when the adapter is first built.
    private var itemsCountArray: List<String>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_badge_collection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initHeaderProfile()
        initViewPager()

        requireView().closeButton.setOnClickListener {
            closeBadgeDetails()
        }

        // Only a bitmap-backed drawable is shared, so any other drawable makes the button do
        // nothing; a failure turning the bitmap into a Uri is caught and printed.
        requireView().shareButton.setOnClickListener {
            val imageView = requireView().backgroundPictureImageView
            val savedDrawable = imageView.drawable
            val bitmap = (savedDrawable as? BitmapDrawable)?.bitmap
            if (bitmap != null) {
                try {
                    val uriToImage = getBitmapUriFromStamp(bitmap, view.context)
                    sharePhoto(uriToImage)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        requireView().urlCloseButton.setOnClickListener {
            closeUrlForm()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewPagerAdapter = null
    }

    // Wraps the image Uri in an ACTION_SEND intent with an image MIME type and shows the system
    // chooser.
    private fun sharePhoto(uri: Uri): Intent {
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        startActivity(Intent.createChooser(shareIntent, "Share with"))
        return shareIntent
    }

    override fun openBadgeDetails(photo: String?, isRewardsTab: Boolean) {
        val activity = activity as? MainActivity
        activity?.apply {
            hideNavigationBar()
            hideMediaPlayer()
            hideLiveButton()
        }
        // The rewards tab hides sharing, and every other tab shows it.
        requireView().shareButton.isVisible = if (isRewardsTab) false else true
        context?.let {
            // A null photo leaves whatever image the view already holds.
            if (photo != null) {
                requireView().backgroundPictureImageView.loadImage(
                        it,
                        photo,
                        resources.getDrawable(R.drawable.ic_details_placeholder, null)
                )
            }
        }
        val detailsLayout = requireView().badgeDetailsLayout
        // Starts the panel shifted down by its own height, and the posted call then slides it back
        // to 0 once the root is visible and the message queue runs.
        detailsLayout.translationY = requireView().badgeDetailsLayout.height.toFloat()
        requireView().badgeDetailsRootLayout.isVisible = true
        detailsLayout.post {
            detailsLayout.animateTranslationY(true, 0f)
        }
    }

    // Empty lists are ignored so the existing titles keep their counts; the list is also stored
    // for an adapter built later.
    override fun refreshTabsTitles(itemsCountArray: List<String>) {
        if (itemsCountArray.isEmpty()) return
        this.itemsCountArray = itemsCountArray
        viewPagerAdapter?.setData(itemsCountArray)
    }

    override fun closeBadgeDetails() {
        val activity = activity as? MainActivity
        // With MainActivity present, the navigation bar returns at once, while the media player
        // and live button wait DEFAULT_TRANSLATE_ANIMATION_DURATION so the panel's slide runs
        // first.
        if (activity != null) {
            activity.findViewById<ConstraintLayout>(R.id.badgeDetailsLayout).animateTranslationY(true)
            activity.showNavigationBar()
            Handler().postDelayed({
                activity.showMediaPlayer()
                activity.showLiveButton(true)
            }, DEFAULT_TRANSLATE_ANIMATION_DURATION)
        } else {
            val detailsLayout = requireView().badgeDetailsLayout
            detailsLayout.animateTranslationY(true)
        }
    }

    override fun loadUrlContent(data: String, title: String) {
        requireView().urlToolbarTitle.text = title
        // JavaScript is enabled before loading so the page can run scripts; the data argument is
        // loaded as a URL.
        with(requireView().webView) {
            settings.javaScriptEnabled = true
            loadUrl(data)
        }
        openUrlForm()
    }

    // Uses the same slide-up as openBadgeDetails but hides only the navigation bar, which is all
    // that closeUrlForm restores.
    private fun openUrlForm() {
        val activity = activity as? MainActivity
        activity?.apply {
            hideNavigationBar()
        }
        val detailsLayout = requireView().urlContentLayout
        detailsLayout.translationY = requireView().urlContentLayout.height.toFloat()
        requireView().urlContentRootLayout.isVisible = true
        detailsLayout.post {
            detailsLayout.animateTranslationY(true, 0f)
        }
    }

    private fun closeUrlForm() {
        val activity = activity as? MainActivity
        activity?.apply {
            showNavigationBar()
        }
        val detailsLayout = requireView().urlContentLayout
        detailsLayout.animateTranslationY(true)
    }

    private fun initHeaderProfile() {
        // Missing arguments fall back to a non-public profile with an empty id.
        val isPublicProfile = arguments?.getBoolean(IS_VIEWING_PUBLIC_PROFILE) ?: false
        val publicProfileId: String = arguments?.getString(USER_ID, "") ?: ""
        val headerFragment = HeaderFragment.newInstance(isPublicProfile, publicProfileId)
        (activity as? AppCompatActivity)?.apply {
            hideKeyboard()
        }

        // Uses replace rather than add, so running again after view recreation keeps a single
        // header in profileContainer.
        childFragmentManager.beginTransaction()
            .replace(R.id.profileContainer, headerFragment)
            .commit()
    }

    private fun initViewPager() {
        context?.let {
            // The adapter is built only once per fragment instance, and later view creations
            // attach the same adapter to the new pager.
            if (viewPagerAdapter == null) {
                // Example: after refreshTabsTitles(["1", "2", "3", "4"]) the field wins over the
                // arguments; with neither set, the empty list gives titles without counts.
                val itemsCountListExtra = itemsCountArray ?: arguments?.getStringArray(ITEMS_COUNT_ARRAY)?.toList() ?: emptyList()
                val paddingBottom = arguments?.getInt(BADGES_RECYCLER_VIEW_PADDING_BOTTOM) ?: 0
                val isViewingPublicProfile = arguments?.getBoolean(IS_VIEWING_PUBLIC_PROFILE) ?: false
                val collectionOwnerId = arguments?.getString(USER_ID) ?: ""
                viewPagerAdapter = CollectionViewPagerAdapter(
                    childFragmentManager,
                    this,
                    it,
                    paddingBottom,
                    isViewingPublicProfile,
                    itemsCountListExtra,
                    collectionOwnerId
                )
            }
            requireView().badgeViewPager.adapter = viewPagerAdapter

            // Linking the tabs to the pager makes the tab layout take its titles from getPageTitle
            // and follow page changes.
            requireView().badgesTabs.setupWithViewPager(requireView().badgeViewPager)
        }
    }
}
