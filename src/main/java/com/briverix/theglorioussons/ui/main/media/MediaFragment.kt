/*
 * Shows media items in a two-column grid backed by MediaViewModel. Once the view exists, it casts
 * the host activity to its controller interfaces, builds or reuses the adapter, and then
 * subscribes to two LiveData streams. A reload is requested on every resume, and again whenever
 * the repository's synchronized flag turns true. Progress outcomes swap the grid for a loading
 * layout, and success outcomes pass the list and a usable width to the adapter. Item clicks go to
 * the host activity, and URLs produced by the adapter return to the view model through
 * updateModel.
 */
package com.briverix.theglorioussons.ui.main.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.main.MainActivityController
import com.briverix.theglorioussons.ui.main.media.list.MediaAdapter
import com.briverix.theglorioussons.ui.main.media.list.MediaItemDecoration
import com.briverix.theglorioussons.util.convertDpToPixel
import com.briverix.theglorioussons.util.getScreenWidth
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.google.firebase.storage.FirebaseStorage

class MediaFragment : BaseFragment<MediaViewModel>(MediaViewModel::class) {

    companion object {
        private const val MEDIA_COLUMNS_SPAN_COUNT = 2
    }

    /**
     * Null when the host activity does not implement the interface, so the click handler's safe
     * calls then do nothing.
     */
    private var mediaController: MediaController? = null
    private var mainViewController: MainActivityController.View? = null
    /**
     * Kept until onDestroy rather than onDestroyView, so a recreated view reattaches the same
     * adapter instead of building a new one.
     */
    private var mediaAdapter: MediaAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_media, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before the observers start, since success outcomes are dropped
        // while mediaAdapter is null.
        initControllers()
        initAdapter()
        observeViewModelLiveData()
        observeIsMediaSynchronizedLiveData()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so returning to this screen refreshes the grid.
        viewModel.getMedia()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaAdapter = null
    }

    private fun initControllers() {
        activity?.let {
            mediaController = it as? MediaController
            mainViewController = it as? MainActivityController.View
        }
    }

    private fun initAdapter() {
        requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView)
            .apply {
                // Built only once per fragment instance, while the layout manager and decoration
                // below are applied to each new RecyclerView.
                if (mediaAdapter == null) {
                    mediaAdapter = MediaAdapter(
                        storageRef = FirebaseStorage.getInstance().reference,
                        onMediaClicked = {
                            mediaController?.openMedia(it, false)
                            mainViewController?.showLiveButton(true)
                        },
                        onUrlGenerated = {
                            viewModel.updateModel(it)
                        }
                    )
                }
                layoutManager = GridLayoutManager(context, MEDIA_COLUMNS_SPAN_COUNT)
                addItemDecoration(MediaItemDecoration())
                adapter = mediaAdapter
            }
    }

    private fun observeViewModelLiveData() {
        // Outcomes other than Progress and Success are ignored, so the loading layout stays as it
        // was.
        viewModel.mediaLiveData.observeNonNull(this) { event ->
            event.contentIfNotHandled?.let { outcome ->
                if (outcome is Outcome.Progress) {
                    loading(outcome.loading)
                } else if (outcome is Outcome.Success) {
                    (activity as? AppCompatActivity)?.let {
                        // The width is the screen width minus 40dp in pixels, or the full width if
                        // there is no context; for example, a 1080-pixel screen where 40dp is 105
                        // pixels gives 975.
                        mediaAdapter?.updateMedia(
                            outcome.data,
                            it.getScreenWidth() - (context?.convertDpToPixel(40f) ?: 0f).toInt()
                        )
                    }
                    // Clears the loading state set by the view model's earlier loading(true)
                    // outcome.
                    loading(false)
                }
            }
        }
    }

    private fun observeIsMediaSynchronizedLiveData() {
        viewModel.isMediaSynchronizedLiveData.observeNonNull(this) {
            // Only a true value triggers a reload.
            if (it) viewModel.getMedia()
        }
    }

    /**
     * Always shows exactly one of the grid or the loading layout.
     */
    private fun loading(isLoading: Boolean) {
        if (isLoading) {
            requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).visibility = View.GONE
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).visibility =
                View.VISIBLE
        }
    }


}
