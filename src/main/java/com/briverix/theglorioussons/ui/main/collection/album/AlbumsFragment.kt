/*
 * Shows a profile's albums, public or not, in a two-column grid whose first cell spans the full
 * width, and opens album selection or a zoomed image on taps. AlbumsViewModel.getAlbums feeds
 * albumsLiveData, whose Success outcome reaches initBadgesList, which falls back to placeholder
 * albums on an empty list. Albums reload on every resume and whenever the albums sync flag or the
 * matching profile sync flag turns true.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionController
import com.briverix.theglorioussons.ui.main.collection.Stamps
import com.briverix.theglorioussons.ui.main.collection.common.BaseCollectionFragment
import com.briverix.theglorioussons.ui.main.collection.common.CollectionAdapter
import com.briverix.theglorioussons.ui.main.collection.selection.AlbumSelectionActivity
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull

class AlbumsFragment() : BaseCollectionFragment<AlbumsViewModel>(AlbumsViewModel::class) {

    companion object {
        private const val ALBUM_ITEM_SPAN = 1
        private const val ALBUM_LIST_SPAN_COUNT = 2
    }

    private var collectionViewController: CollectionController.View? = null

    /**
     * Only this constructor sets the controller; when the no-argument constructor is used, as
     * Android does when it recreates a fragment, the field stays null.
     */
    constructor(collectionViewController: CollectionController.View?) : this() {
        this.collectionViewController = collectionViewController
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeAlbumsSyncLiveData()

        // Only the sync stream matching the profile kind is observed, and each reloads with a
        // fixed flag equal to isPublicProfile here.
        if (isPublicProfile) {
            observePublicSyncLiveData()
        } else {
            observeProfileSyncLiveData()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so data changed while another activity was in front is fetched
        // again.
        viewModel.getAlbums(isPublicProfile)
    }

    override fun initBadgesList(badges: List<BaseModel>) {
        // view!! throws if this runs while the fragment has no view, so it must only be called
        // between onViewCreated and onDestroyView.
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.badgesRecyclerView)

        // Adapter and layout manager are built once; later calls only push new data into the
        // existing adapter.
        if (collectionAdapter == null) {
            collectionAdapter = CollectionAdapter(
                    isPublicProfile,
                    Stamps.ALBUMS,
                    { handleOnItemClicked(it) },
                    { bitmap, url, imageView -> handleOnAlbumImageClicked(bitmap, url, imageView) }
            )

            val gridLayoutManager =
                    GridLayoutManager(recyclerView.context, ALBUM_LIST_SPAN_COUNT).also {
                        it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            // Example with five items: position 0 takes both spans and fills row
                            // one, then positions 1-2 and 3-4 share the next two rows.
                            override fun getSpanSize(position: Int): Int {
                                // If this item is first, make span count = 2,
                                // so that it takes whole width of list's size
                                return if (position == 0) {
                                    ALBUM_LIST_SPAN_COUNT
                                } else {
                                    ALBUM_ITEM_SPAN
                                }
                            }
                        }
                    }

            with(recyclerView) {
                layoutManager = gridLayoutManager
                adapter = collectionAdapter
            }
        }

        // The cast relies on the default item animator being a SimpleItemAnimator; turning change
        // animations off stops setData refreshes from cross-fading items.
        with(recyclerView.itemAnimator as SimpleItemAnimator) {
            supportsChangeAnimations = false
        }

        // An empty list, which the view model also posts when there is no profile, is replaced by
        // the placeholder albums.
        if (badges.isEmpty()) {
            collectionAdapter?.setData(
                    AlbumPlaceholderBuilder.getPlaceholderAlbums(recyclerView.context)
            )
        } else {
            collectionAdapter?.setData(badges)
        }
    }

    override fun handleOnItemClicked(id: String?) {
        // The clicked id is not used; any item opens the same selection screen, and nothing
        // happens once the fragment has no activity.
        activity?.let { context ->
            context.startActivity(Intent(context, AlbumSelectionActivity::class.java))
        }
    }

    private fun handleOnAlbumImageClicked(bitmap: Bitmap, imageUrl: String, imageView: ImageView) {
        activity?.let { context ->
            ViewCompat.getTransitionName(imageView)?.let {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        context,
                        imageView,
                        it)

                // The intent carries only the URI from cacheBitmap, not the bitmap itself.
                val bitmapUri = ImageZoomActivity.cacheBitmap(context, bitmap)

                val intent = Intent(context, ImageZoomActivity::class.java).also {
                    // The extras use these literal keys, so the receiving activity has to read the
                    // same strings.
                    it.putExtra("ZoomImageActivity.IMAGE_URL_EXTRA", imageUrl)
                    it.putExtra("ZoomImageActivity.IMAGE_BITMAP_EXTRA", bitmapUri)
                }

                context.startActivity(intent, options.toBundle())
            }
        }
    }

    override fun observeBadgesLiveData() {
        // Only content returned by contentIfNotHandled is acted on; Outcome types other than
        // Progress and Success pass through the when without effect.
        viewModel.albumsLiveData.observeNonNull(this) { albums ->
            albums.contentIfNotHandled?.let { outcome ->
                when (outcome) {
                    is Outcome.Progress -> {
                        loading(outcome.loading)
                    }
                    is Outcome.Success -> {
                        // The list is bound before loading is turned off, so loading ends with the
                        // data already in place.
                        initBadgesList(outcome.data)
                        loading(false)
                    }
                }
            }
        }
    }

    private fun observeAlbumsSyncLiveData() {
        with(viewModel) {
            areAlbumsSynchronizedLiveData.observeNonNull(this@AlbumsFragment) {
                if (it) {
                    getAlbums(isPublicProfile)
                }
            }
        }
    }

    private fun observeProfileSyncLiveData() {
        with(viewModel) {
            isProfileSynchronizedLiveData.observeNonNull(this@AlbumsFragment) {
                if (it) {
                    getAlbums(false)
                }
            }
        }
    }

    private fun observePublicSyncLiveData() {
        with(viewModel) {
            isPublicProfileSynchronizedLiveData.observeNonNull(this@AlbumsFragment) {
                if (it) {
                    getAlbums(true)
                }
            }
        }
    }

}
