/*
 * Shows the albums in a shared selection list and refreshes one row when it is clicked. It reloads
 * the list whenever album sync reports true. The Done button updates the profile; once that update
 * reports false, the screen broadcasts a tab refresh and closes after a short delay. Opening an
 * album image starts the zoom screen with a shared-element transition.
 */
package com.briverix.theglorioussons.ui.main.collection.selection

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.main.collection.Selection
import com.briverix.theglorioussons.ui.main.collection.SelectionAdapter
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull

class AlbumSelectionActivity : BaseSelectionActivity<AlbumSelectionViewModel>(AlbumSelectionViewModel::class) {

    // region lifecycle methods
    override fun onViewCreated() {
        // `getAlbums` is called before the observers below are registered; LiveData hands its
        // latest value to an observer when it registers, so an early result is not lost.
        viewModel.getAlbums()
        observeAlbumLiveData()
        observeAlbumsSyncLiveData()
        observeUpdateProfileLiveData()
    }

    override fun setToolbarTitle() {
        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = getString(R.string.navigation_title_manage_albums)
    }

    override fun setOnBackPressed() {
        findViewById<TextView>(R.id.doneButton)
                .setOnClickListener { viewModel.updateProfile() }
    }
    // endregion

    // region override methods
    override fun initItemsList(items: List<BaseModel>) {
        val itemsRecyclerView = findViewById<RecyclerView>(R.id.itemsRecyclerView)

        // The adapter and layout manager are set up only on the first call; later calls just pass
        // new data to the existing adapter.
        if (selectionAdapter == null) {
            selectionAdapter = SelectionAdapter(Selection.ALBUMS,
                    ::handleOnItemClicked,
                    ::handleOnAlbumImageClicked)

            itemsRecyclerView.run {
                layoutManager = LinearLayoutManager(context)
                adapter = selectionAdapter
            }
        }

        (itemsRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        selectionAdapter?.setData(items)
    }

    override fun handleOnItemClicked(albumId: String) {
        viewModel.getAlbumById(albumId)
    }
    // endregion

    // region observe LiveData
    private fun observeAlbumLiveData() {
        viewModel.albumLiveData.observeNonNull(this) { album ->
            selectionAdapter?.updateItem(album)
        }
    }

    override fun observeItemsLiveData() {
        viewModel.albumsLiveData.observeNonNull(this) {
            // Any outcome other than progress or success matches no branch and is ignored.
            val albums = it.contentIfNotHandled
            when (albums) {
                is Outcome.Progress -> {
                    showLoading(albums.loading)
                }

                is Outcome.Success -> {
                    initItemsList(albums.data)
                    showLoading(false)
                }
            }
        }
    }

    private fun observeAlbumsSyncLiveData() {
        viewModel.run {
            areAlbumsSynchronizedLiveData.observeNonNull(this@AlbumSelectionActivity) {
                // Only a true sync signal triggers a reload; false is ignored.
                if (it) {
                    getAlbums()
                }
            }
        }
    }

    private fun observeUpdateProfileLiveData() {
        viewModel.updateProfileLiveData.observeNonNull(this) {
            // True shows the spinner and stops here. Only false goes on to broadcast and close the
            // screen.
            if (it) {
                showLoading(true)
                return@observeNonNull
            }
            // The broadcast is local to this app's process. Only receivers registered for
            // `ACTION_UPDATE_TABS` see it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent("ACTION_UPDATE_TABS").apply {
                        putExtra("EXTRA_UPDATE_TABS", true)
                    }
            )
            // The no-argument `Handler` uses the current thread's looper, here the main thread's,
            // since LiveData observers run there. The spinner stays up for 1500 ms before it hides
            // and the activity finishes.
            Handler().postDelayed(
                    {
                        showLoading(false)
                        finish()
                    }, 1500
            )
        }
    }
    // endregion

    private fun handleOnAlbumImageClicked(imageBitmap: Bitmap, photoUrl: String, sharedView: ImageView) {
        val sharedTransitionName = ViewCompat.getTransitionName(sharedView)

        // A view with no transition name makes the click do nothing.
        if (sharedTransitionName != null) {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedView, sharedTransitionName)
            // The bitmap is cached and its returned uri is sent along with the photo URL, so the
            // zoom screen receives both extras.
            val uri = ImageZoomActivity.cacheBitmap(this, imageBitmap)

            Intent(this, ImageZoomActivity::class.java).apply {
                putExtra("ZoomImageActivity.IMAGE_URL_EXTRA", photoUrl)
                putExtra("ZoomImageActivity.IMAGE_BITMAP_EXTRA", uri)
            }.also { intent ->
                startActivity(intent, options.toBundle())
            }
        }
    }
}
