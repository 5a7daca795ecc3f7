/*
 * Shows the merch collection as a three-column badge grid, lets the user scan a merch QR code, and
 * opens a zoomed image or badge details on taps. Data comes from MerchViewModel LiveData. The list
 * is reloaded on every resume and again whenever the merch sync flag turns true. Scanner results
 * return through onActivityResult, matched by the merch request code, and a toast appears only for
 * the failure and already-validated results.
 */
package com.briverix.theglorioussons.ui.main.collection.merch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionController
import com.briverix.theglorioussons.ui.main.collection.Stamps
import com.briverix.theglorioussons.ui.main.collection.common.BaseCollectionFragment
import com.briverix.theglorioussons.ui.main.collection.common.CollectionAdapter
import com.briverix.theglorioussons.ui.main.scanner.QRScannerActivity
import com.briverix.theglorioussons.util.convertDpToPixel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MerchFragment() : BaseCollectionFragment<MerchViewModel>(clazz = MerchViewModel::class) {

    companion object {
        /**
         * Number of grid columns. The item at position 0 spans all of them.
         */
        private const val BADGES_LIST_SPAN_COUNT = 3
        private const val BADGE_ITEM_SPAN = 1
    }

    /**
     * The no-argument constructor leaves this null, as happens when the framework recreates the
     * fragment. In that case tapping a badge opens no details.
     */
    private var collectionViewController: CollectionController.View? = null

    constructor(collectionViewController: CollectionController.View?) : this() {
        this.collectionViewController = collectionViewController
    }

    override fun handleOnItemClicked(id: String?) {
        // The result comes back through getMerchLiveData, which observeMerchLiveData handles.
        viewModel.getMerchById(id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // The request code must match the one passed in setOnQRScannerClickListener.
            if (requestCode == QRScannerActivity.QR_SCANNING_MERCH_REQUEST_CODE) {
                // A missing extra, or one of another type, casts to null and falls through to
                // else. SUCCESS shows no message.
                when (data?.getSerializableExtra("QR_SCANNER_RESULT") as? MerchQrScannerResult) {
                    MerchQrScannerResult.SUCCESS -> {}
                    MerchQrScannerResult.FAILURE -> {
                        context?.toast(getString(R.string.api_signup_invalid_qr))
                    }
                    MerchQrScannerResult.ALREADY_VALIDATED -> {
                        context?.toast(getString(R.string.qr_already_used))
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { context ->
            arguments?.let { arguments ->
                val badgesRecyclerViewPaddingBottom =
                    arguments.getInt("BADGES_RECYCLER_VIEW_PADDING_BOTTOM")
                // The button sits 30dp above the list's bottom padding. For example, padding 200
                // plus 30dp converted to 60px gives a margin of 260. If the argument is absent,
                // getInt yields 0 and the margin is just the 30dp.
                val qrScannerFabMargin =
                    badgesRecyclerViewPaddingBottom + context.convertDpToPixel(30f).toInt()

                val merchQRScannerButton =
                    requireView().findViewById<FloatingActionButton>(R.id.merchQRScannerButton)
                val params = merchQRScannerButton.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = qrScannerFabMargin
                // The params are assigned back so that the view picks up the changed margin.
                // Changing the object alone is not enough.
                requireView().findViewById<FloatingActionButton>(R.id.merchQRScannerButton)
                    .layoutParams = params
            }
        }

        // These steps need requireView, so they run here, after the view exists.
        setOnQRScannerClickListener()
        observeMerchLiveData()
        observeMerchSyncLiveData()
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so returning from the scanner or the zoom screen refreshes the
        // list.
        viewModel.getMerchs(publicProfileId)
    }

    override fun initBadgesList(badges: List<BaseModel>) {
        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.badgesRecyclerView)
        // The adapter and layout manager are created once. Later calls only push new data into the
        // existing adapter.
        if (collectionAdapter == null) {
            collectionAdapter = CollectionAdapter(
                isPublicCollection = isPublicProfile,
                type = Stamps.MERCH,
                onMerchItemClicked = { bitmap, imageUrl, imageView ->
                    handleOnMerchImageClicked(bitmap, imageUrl, imageView)
                },
            )

            val layoutManager = GridLayoutManager(recyclerView.context, BADGES_LIST_SPAN_COUNT)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Returns the number of grid columns that the item at the given position spans.
                override fun getSpanSize(position: Int): Int {
                    // Position 0 fills a whole row of 3 spans. Every other item takes 1 span, so
                    // three badges fit per row.
                    return when (position) {
                        0 -> BADGES_LIST_SPAN_COUNT
                        else -> BADGE_ITEM_SPAN
                    }
                }
            }

            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = collectionAdapter
        }

        collectionAdapter?.setData(badges)
    }

    private fun setOnQRScannerClickListener() {
        requireView().findViewById<FloatingActionButton>(R.id.merchQRScannerButton)
            .setOnClickListener {
                startActivityForResult(
                    Intent(activity, QRScannerActivity::class.java).apply {
                        putExtra("IS_MERCH_SCAN", true)
                    },
                    QRScannerActivity.QR_SCANNING_MERCH_REQUEST_CODE,
                )
            }
    }

    /**
     * Does nothing when the fragment has no activity, or when the image view has no transition
     * name, which the shared-element animation needs. The intent carries the value returned by
     * cacheBitmap rather than the bitmap itself.
     */
    private fun handleOnMerchImageClicked(bitmap: Bitmap, imageUrl: String, imageView: ImageView) {
        activity?.let { activity ->
            ViewCompat.getTransitionName(imageView)?.let { transitionName ->
                val activityOptions =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        imageView,
                        transitionName
                    )
                val bitmapUri = ImageZoomActivity.cacheBitmap(activity, bitmap)

                val intent = Intent(
                    activity,
                    ImageZoomActivity::class.java,
                ).apply {
                    putExtra("ZoomImageActivity.IMAGE_URL_EXTRA", imageUrl)
                    putExtra("ZoomImageActivity.IMAGE_BITMAP_EXTRA", bitmapUri)
                }

                activity.startActivity(intent, activityOptions.toBundle())
            }
        }
    }

    override fun observeBadgesLiveData() {
        // contentIfNotHandled lets each event be handled once. Progress toggles the loading
        // indicator. Success rebuilds the grid and then ends loading. Any other outcome is ignored
        // here.
        viewModel.getMerchListLiveData().observeNonNull(this) { event ->
            event.contentIfNotHandled?.let { status ->
                when (status) {
                    is Outcome.Progress -> status.loading.also { loading(it) }
                    is Outcome.Success -> {
                        initBadgesList(status.data)
                        loading(false)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun observeMerchLiveData() {
        viewModel.getMerchLiveData().observeNonNull(this) { merch ->
            collectionViewController?.openBadgeDetails(
                photo = merch.image
            )
        }
    }

    private fun observeMerchSyncLiveData() {
        viewModel.apply {
            // When the flag is true a fresh load starts, so the list can load both here and in
            // onResume. When it is false, only the loading indicator is stopped.
            getAreMerchSynchronizedLiveData().observeNonNull(this@MerchFragment) { synchronized ->
                when (synchronized) {
                    true -> getMerchs(this@MerchFragment.publicProfileId)
                    false -> loading(false)
                }
            }
        }
    }
}
