/*
 * Shows the rewards collection in a RecyclerView and passes reward content to the MediaController.
 * A tap fetches a reward by id, and its photo, video or URL content then opens through the
 * observers set up in onViewCreated. The controllers arrive only through the secondary constructor
 * used by newInstance. A fragment recreated through the no-argument constructor has them null, so
 * each use goes through a safe call. Rewards are reloaded on every resume and whenever
 * synchronisation reports true.
 */
package com.briverix.theglorioussons.ui.main.collection.reward

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.main.MainActivityController
import com.briverix.theglorioussons.ui.main.collection.Stamps
import com.briverix.theglorioussons.ui.main.collection.common.BaseCollectionFragment
import com.briverix.theglorioussons.ui.main.collection.common.CollectionAdapter
import com.briverix.theglorioussons.ui.main.media.MediaController
import com.briverix.theglorioussons.util.VIDEO_TYPE
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.livedata.Outcome

class RewardsFragment() : BaseCollectionFragment<RewardsViewModel>(RewardsViewModel::class) {

    //region Controller Variables
    private var viewController: MainActivityController.View? = null
    private var navigationController: MainActivityController.Navigation? = null
    private var mediaController: MediaController? = null
    //endregion

    constructor(viewController: MainActivityController.View,
                navigationController: MainActivityController.Navigation,
                mediaController: MediaController) : this() {

        this.viewController = viewController
        this.navigationController = navigationController
        this.mediaController = mediaController
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupLiveDataObservers()
    }

    override fun onResume() {
        super.onResume()

        // This runs on each resume, not only on first creation, so the list is reloaded whenever
        // the fragment returns to the foreground.
        viewModel.getRewards(isPublicProfile)
    }

    override fun onPause() {
        super.onPause()

        viewModel.clearUrlContent()
    }

    override fun initBadgesList(badges: List<BaseModel>) {
        // view!! throws if the fragment has no view at this point. The adapter and layout manager
        // are created once and reused, and later calls only replace the data.
        view!!.findViewById<RecyclerView>(R.id.badgesRecyclerView).apply {
            if (collectionAdapter == null) {
                // The click lambda sends taps to handleOnItemClicked, which ignores null ids.
                collectionAdapter = CollectionAdapter(
                        isPublicProfile,
                        Stamps.REWARDS,
                        { handleOnItemClicked(it) })
                layoutManager = LinearLayoutManager(context)
                adapter = collectionAdapter
            }

            collectionAdapter?.setData(badges)
        }
    }

    override fun handleOnItemClicked(id: String?) {
        id?.let { viewModel.getRewardById(it) }
    }

    private fun setupLiveDataObservers() {
        observeRewardSyncLiveData()
        observePhotoContentLiveData()
        observeVideoContentLiveData()
        observeUrlContentLiveData()
    }

    //region Live Data Callbacks
    override fun observeBadgesLiveData() {
        // rewards live data observer
        viewModel.getRewardsLiveData().observeNonNull(this) {
            // A null from contentIfNotHandled skips the event. Outcomes other than Progress and
            // Success are ignored here.
            it.contentIfNotHandled?.apply {
                when (this) {
                    is Outcome.Progress -> loading(loading)
                    is Outcome.Success -> {
                        initBadgesList(data)

                        // Loading is turned off only after the list has been filled.
                        loading(false)
                    }
                }
            }
        }
    }

    private fun observeRewardSyncLiveData() {
        with(viewModel) {
            getAreRewardsSynchronizedLiveData().observeNonNull(this@RewardsFragment) {
                // Only a true value triggers a reload. False is ignored, and each true reloads
                // again.
                if (it) {
                    getRewards(isPublicProfile)
                }
            }
        }
    }

    private fun observePhotoContentLiveData() {
        viewModel.apply {
            getPhotoContentLiveData().observeNonNull(this@RewardsFragment) {
                mediaController?.openRewardsDetails(it, true)
            }
        }
    }

    private fun observeVideoContentLiveData() {
        viewModel.apply {
            getVideoContentLiveData().observeNonNull(this@RewardsFragment) {
                // A video reward becomes a MediaModel holding only the reward's title and content,
                // the VIDEO_TYPE marker and a true final flag. After the media opens, the live
                // button is shown.
                it.contentIfNotHandled?.let { rewardModel ->
                    mediaController?.openMedia(MediaModel(null,
                            "",
                            null,
                            null,
                            null,
                            rewardModel.title,
                            VIDEO_TYPE,
                            null,
                            null,
                            rewardModel.content,
                            true), false)
                    viewController?.showLiveButton(true)
                }
            }
        }
    }

    private fun observeUrlContentLiveData() {
        viewModel.getUrlContentLiveData().observeNonNull(this) {
            // The !! throws if a null value reaches this observer.
            mediaController?.loadUrlContent(it!!.data, it.title)
        }
    }
    //endregion

    companion object {

        /**
         * Fragment arguments survive recreation, unlike the controllers passed to the constructor.
         * The bundle stores the bottom padding and a false IS_VIEWING_PUBLIC_PROFILE flag.
         */
        fun newInstance(
                viewController: MainActivityController.View,
                navigationController: MainActivityController.Navigation,
                mediaController: MediaController,
                paddingBottom: Int) = RewardsFragment(
                viewController,
                navigationController,
                mediaController).also {

            val args = Bundle()
            args.putInt("BADGES_RECYCLER_VIEW_PADDING_BOTTOM", paddingBottom)
            args.putBoolean("IS_VIEWING_PUBLIC_PROFILE", false)
            it.arguments = args
        }
    }
}
