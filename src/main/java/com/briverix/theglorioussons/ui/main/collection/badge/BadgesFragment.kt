/*
 * Shows a profile's earned badges in a three-column grid and opens a badge's details when one is
 * tapped. onResume hands the public profile id to BadgesViewModel and then asks for badges.
 * Results come back through LiveData observers registered in onViewCreated. Each badge list fills
 * one CollectionAdapter, which is built on first use and reused after that. Sync signals from the
 * repositories trigger a fresh fetch. A tapped id is looked up by the view model and passed to the
 * controller.
 */
package com.briverix.theglorioussons.ui.main.collection.badge

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.BadgeModel
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.main.collection.CollectionController
import com.briverix.theglorioussons.ui.main.collection.Stamps
import com.briverix.theglorioussons.ui.main.collection.common.BaseCollectionFragment
import com.briverix.theglorioussons.ui.main.collection.common.CollectionAdapter
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.briverix.theglorioussons.util.observeNonNull

class BadgesFragment() : BaseCollectionFragment<BadgesViewModel>(BadgesViewModel::class) {

    companion object {
        private const val BADGES_LIST_SPAN_COUNT = 3
        private const val BADGE_ITEM_SPAN = 1
    }

    /**
     * Only this constructor sets the controller. A fragment created through the no-arg constructor
     * keeps it null, so badge taps never open details.
     */
    constructor(collectionViewController: CollectionController.View?) : this() {
        this.collectionViewController = collectionViewController
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeBadgeLiveData()
        observeBadgeSyncLiveData()
        observePublicSyncLiveData()
    }

    override fun onResume() {
        super.onResume()
        // The id must be set before getBadges, because the view model reads it there when fetching
        // a public profile.
        viewModel.setPublicProfileId(publicProfileId)
        viewModel.getBadges(isPublicProfile)
    }

    private var collectionViewController: CollectionController.View? = null

    override fun initBadgesList(badges: List<BaseModel>) {
        // Needs the fragment's view to exist, so this may only run between view creation and
        // destruction.
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.badgesRecyclerView)

        // The adapter and layout manager are built once; later calls only replace the adapter's
        // data.
        if (collectionAdapter == null) {
            collectionAdapter = CollectionAdapter(isPublicCollection = isPublicProfile,
                type = Stamps.BADGES,
                onItemClicked = { handleOnItemClicked(it) })

            val layoutManager = GridLayoutManager(recyclerView.context, BADGES_LIST_SPAN_COUNT)
            // The first item takes the whole row
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // With 3 spans, position 0 fills a whole row, positions 1–3 share the second row,
                // and positions 4–6 share the third.
                override fun getSpanSize(position: Int): Int {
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

    /**
     * A null id is ignored. Otherwise the badge arrives later through badgeLiveData, not as a
     * return value.
     */
    override fun handleOnItemClicked(id: String?) = id?.let { viewModel.getBadgeById(it) }

    override fun observeBadgesLiveData() {
        // SingleEvent hands its content out once, so a redelivered event is not handled again.
        // Outcomes other than Progress and Success are dropped here.
        viewModel.badgesLiveData.observeNonNull(this) { event: SingleEvent<Outcome<List<BadgeModel>>> ->
            event.contentIfNotHandled?.let { outcome ->
                when (outcome) {

                    is Outcome.Progress -> loading(outcome.loading)

                    is Outcome.Success -> {
                        initBadgesList(outcome.data)
                        // The spinner is hidden only after the list is populated.
                        loading(false)
                    }
                }
            }
        }
    }

    private fun observeBadgeLiveData() {
        viewModel.badgeLiveData.observeNonNull(this) { event: SingleEvent<BadgeModel> ->
            event.contentIfNotHandled?.let { badge ->
                collectionViewController?.openBadgeDetails(badge.stamp)
            }
        }
    }

    private fun observeBadgeSyncLiveData() {
        viewModel.areBadgesSynchronizedLiveData.observeNonNull(this) { areBadgesSynchronized ->
            when (areBadgesSynchronized) {
                // Any value other than true only hides the loading indicator.
                true -> viewModel.getBadges(isPublicProfile)
                else -> loading(false)
            }
        }
    }

    private fun observePublicSyncLiveData() {
        viewModel.isPublicProfileSynchronizedLiveData.observeNonNull(this) { isPublicProfileSynchronized ->
            when (isPublicProfileSynchronized) {
                // A false value is ignored; only a completed public sync triggers a refetch.
                true -> viewModel.getBadges(isPublicProfile)
            }
        }
    }

}
