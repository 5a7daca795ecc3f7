/*
 * Base activity for selection screens. onCreate sets the shared layout and then calls the subclass
 * hooks in a fixed order: observe the items LiveData, onViewCreated, set the toolbar title, and
 * set back handling. Subclasses keep their SelectionAdapter in selectionAdapter, which is released
 * in onDestroy. showLoading swaps the item list and the loading layout.
 */
package com.briverix.theglorioussons.ui.main.collection.selection

import android.os.Bundle
import android.view.View

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.main.collection.SelectionAdapter

import kotlinx.android.synthetic.main.activity_selection.*

import kotlin.reflect.KClass

abstract class BaseSelectionActivity<VM: BaseViewModel>(clazz: KClass<VM>): BaseViewModelActivity<VM>(clazz) {

    protected var selectionAdapter: SelectionAdapter? = null

    /**
     * Methods that have to be implemented in the child class
     */
    /*--------------------------------------------------------------*/
    protected abstract fun initItemsList(items: List<out BaseModel>)

    protected abstract fun onViewCreated()

    protected abstract fun observeItemsLiveData()

    protected abstract fun setToolbarTitle()

    protected abstract fun setOnBackPressed()

    protected abstract fun handleOnItemClicked(id: String): Unit?
    /*--------------------------------------------------------------*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any hook runs, since the synthetic view references used by
        // the hooks and by showLoading depend on it.
        setContentView(R.layout.activity_selection)

        // Observation is registered before onViewCreated, so LiveData updates triggered from that
        // hook reach the observers.
        observeItemsLiveData()

        onViewCreated()

        setToolbarTitle()

        setOnBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dropping the reference lets the adapter and the views it holds be released with the
        // activity.
        selectionAdapter = null
    }

    protected fun showLoading(isLoading: Boolean) {
        // Only one of the two views is visible at a time: true shows the loading layout, false
        // shows the list.
        if (isLoading) {
            itemsRecyclerView.visibility = View.GONE
            selectAlbumLoadingLayout.visibility = View.VISIBLE
        } else {
            selectAlbumLoadingLayout.visibility = View.GONE
            itemsRecyclerView.visibility = View.VISIBLE
        }
    }
}
