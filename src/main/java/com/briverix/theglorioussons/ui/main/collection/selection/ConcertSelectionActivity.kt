/*
 * Shows a searchable list of concerts the user selects from, driven by ConcertSelectionViewModel.
 * onViewCreated requests the concerts and wires the observers. The list observer fills the
 * adapter, the single-concert observer replaces one row, the sync flag reloads the list, and
 * search text asks for filtered results. The done button triggers updateProfile. When the
 * update-profile flag turns false, other tabs are told to refresh and the screen closes.
 */
package com.briverix.theglorioussons.ui.main.collection.selection

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.main.collection.Selection
import com.briverix.theglorioussons.ui.main.collection.SelectionAdapter
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.views.SearchBarView

class ConcertSelectionActivity : BaseSelectionActivity<ConcertSelectionViewModel>(ConcertSelectionViewModel::class) {

    override fun handleOnItemClicked(itemId: String) {
        handleConcertClicked(itemId)
    }

    override fun onViewCreated() {
        viewModel.getConcerts()

        observeConcertLiveData()
        observeConcertsSyncLiveData()
        setupSearchTextListeners()
        observeUpdateProfileLiveData()
    }

    override fun setToolbarTitle() {
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.navigation_title_manage_concerts)
    }

    override fun setOnBackPressed() {
        // The safe call means a layout without doneButton simply gets no listener.
        findViewById<TextView>(R.id.doneButton)?.setOnClickListener { viewModel.updateProfile() }
    }

    override fun initItemsList(items: List<BaseModel>) {
        // Change animations are switched off on every call, so rows replaced through updateItem
        // redraw without a cross-fade; the cast assumes the list's animator is a
        // SimpleItemAnimator.
        findViewById<RecyclerView>(R.id.itemsRecyclerView).apply {
            // The adapter and layout manager are created only once, so later calls, including
            // search results, reuse the same adapter and just push new data.
            if (selectionAdapter == null) {
                selectionAdapter = SelectionAdapter(Selection.CONCERTS, { handleConcertClicked(it) })

                layoutManager = LinearLayoutManager(context)
                adapter = selectionAdapter
            }

            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        selectionAdapter?.setData(items)
    }

    protected fun handleConcertClicked(itemId: String) {
        viewModel.getConcertById(itemId)
    }

    override fun observeItemsLiveData() {
        // Outcome types other than Progress and Success fall through the when and change nothing,
        // leaving the loading state as last set.
        viewModel.getConcertsLiveData().observeNonNull(this) { event ->
            event.contentIfNotHandled?.let { concerts ->
                when (concerts) {
                    is Outcome.Progress -> showLoading(concerts.loading)
                    is Outcome.Success -> {
                        initItemsList(concerts.data)
                        showLoading(false)
                    }
                }
            }
        }
    }

    private fun observeConcertsSyncLiveData() {
        viewModel.getAreConcertsSynchronizedLiveData().observeNonNull(this@ConcertSelectionActivity) {
            // Only a true flag reloads the list; false is ignored.
            if (it) {
                viewModel.getConcerts()
            }
        }
    }

    private fun observeConcertLiveData() {
        viewModel.getConcertLiveData().observeNonNull(this) {
            selectionAdapter?.updateItem(it)
        }
    }

    private fun setupSearchTextListeners() {
        findViewById<SearchBarView>(R.id.concertsSearchBarView).visibility = View.VISIBLE

        val searchBar = findViewById<SearchBarView>(R.id.concertsSearchBarView)
        // Clearing the search reloads the full list instead of filtering by an empty query.
        searchBar.setClearSearchIconClickListener { viewModel.getConcerts() }
        searchBar.addSearchTextChangedListener {
            // INVISIBLE keeps the icon's layout space, so the bar doesn't shift. Empty text is
            // still passed on to getFilteredConcerts.
            if (it.isNotEmpty())
                searchBar.setClearSearchIconVisibility(View.VISIBLE) else searchBar.setClearSearchIconVisibility(View.INVISIBLE)
            viewModel.getFilteredConcerts(it)
        }
    }

    private fun observeUpdateProfileLiveData() {
        viewModel.getUpdateProfileLiveData().observeNonNull(this) {
            // True means the profile update is in progress; false starts the refresh-and-close
            // path.
            if (it) {
                showLoading(true)
            } else {
                // Ask the tabs to refresh, then close the screen after a short delay
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ACTION_UPDATE_TABS").also { data ->
                    data.putExtra(
                        "EXTRA_UPDATE_TABS", true,
                    )
                })
                // The loading indicator stays visible for 1500 ms after the broadcast, then the
                // screen finishes.
                Handler().postDelayed({
                    showLoading(false)
                    finish()
                }, 1500L)
            }
        }
    }
}
