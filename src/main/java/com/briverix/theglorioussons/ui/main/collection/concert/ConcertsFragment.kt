/*
 * Shows concert stamps for the own or a viewed public profile, loading them through
 * ConcertsViewModel.getConcerts. A load is requested on every resume and again whenever one of the
 * sync LiveData values reports true. Base onViewCreated runs first, setting isPublicProfile and
 * starting the concertsLiveData observer. This class then registers the concert sync observer and
 * exactly one profile sync observer chosen by that flag. Outcome values from concertsLiveData
 * drive the loading layout and the adapter, which is built once per view, and tapping an item
 * opens ConcertSelectionActivity.
 */
package com.briverix.theglorioussons.ui.main.collection.concert

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.main.collection.CollectionController
import com.briverix.theglorioussons.ui.main.collection.Stamps
import com.briverix.theglorioussons.ui.main.collection.common.BaseCollectionFragment
import com.briverix.theglorioussons.ui.main.collection.common.CollectionAdapter
import com.briverix.theglorioussons.ui.main.collection.selection.ConcertSelectionActivity
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull

class ConcertsFragment(): BaseCollectionFragment<ConcertsViewModel>(ConcertsViewModel::class) {

    /**
     * Set only through the secondary constructor; an instance made with the no-argument
     * constructor keeps null.
     */
    private var collectionViewController: CollectionController.View? = null

    constructor(collectionViewController: CollectionController.View?): this() {
        this.collectionViewController = collectionViewController
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after super, so isPublicProfile already holds the argument value.
        observeConcertsSyncLiveData()

        // Only the observer for the current mode is registered, so a sync signal for the other
        // profile kind causes no reload.
        if (isPublicProfile) {
            observePublicSyncLiveData()
        } else {
            observeProfileSyncLiveData()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads each time the fragment returns to the foreground, using the mode read from the
        // arguments.
        viewModel.getConcerts(isPublicProfile)
    }

    /**
     * The id is not used; the result is null when the fragment has no activity, otherwise Unit
     * after starting the activity.
     */
    override fun handleOnItemClicked(id: String?): Unit? {
        return activity?.run {
            startActivity(Intent(this, ConcertSelectionActivity::class.java))
        }
    }

    override fun initBadgesList(badges: List<BaseModel>) {
        requireView().findViewById<RecyclerView>(R.id.badgesRecyclerView).apply {
            // The adapter and layout manager are attached only on the first call per view; later
            // calls only push new data.
            collectionAdapter.let {
                if (it == null) {
                    collectionAdapter = CollectionAdapter(isPublicProfile, Stamps.CONCERTS, {
                        handleOnItemClicked(it)
                    })

                    layoutManager = LinearLayoutManager(context)
                    adapter = collectionAdapter
                }
            }

            (itemAnimator as SimpleItemAnimator).apply {
                // Turning off change animations stops rows from cross-fading when setData updates
                // existing items.
                supportsChangeAnimations = false
            }
        }

        // After the block above the adapter is always non-null here.
        collectionAdapter?.setData(badges)
    }

    override fun observeBadgesLiveData() {
        viewModel.concertsLiveData.observeNonNull(this) {
            // Only non-null content is acted on; Progress forwards its flag to loading, and
            // Success fills the list and then hides the loading layout.
            it.contentIfNotHandled?.run {
                when (this) {
                    is Outcome.Progress -> loading(loading)
                    is Outcome.Success -> {
                        initBadgesList(data)
                        loading(false)
                    }
                }
            }
        }
    }

    private fun observeConcertsSyncLiveData() {
        with(viewModel) {
            areConcertsSynchronizedLiveData.observeNonNull(this@ConcertsFragment) {
                // A false value triggers no reload.
                if (it) {
                    getConcerts(isPublicProfile)
                }
            }
        }
    }

    private fun observeProfileSyncLiveData() {
        with(viewModel) {
            isProfileSynchronizedLiveData.observeNonNull(this@ConcertsFragment) {
                if (it) {
                    // This observer is registered only in own-profile mode, so false is passed
                    // directly.
                    getConcerts(false)
                }
            }
        }
    }

    private fun observePublicSyncLiveData() {
        with(viewModel) {
            isPublicProfileSynchronizedLiveData.observeNonNull(this@ConcertsFragment) {
                if (it) {
                    // Registered only when viewing a public profile, so true is passed directly.
                    getConcerts(true)
                }
            }
        }
    }
}
