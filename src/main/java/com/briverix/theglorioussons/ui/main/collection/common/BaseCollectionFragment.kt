/*
 * Shows one kind of collection as a list (badges, concerts, albums or merch), sharing one layout
 * with a RecyclerView, a loading layout and a merch QR scanner button. The companion factory picks
 * the subclass by Stamps and stores bottom padding, the public-profile flag and the user id in the
 * argument Bundle. onViewCreated reads them back, applies the padding, sets the two public fields
 * and decides the scanner button's visibility, then hands over to the subclass's
 * observeBadgesLiveData. Subclasses fill the list through collectionAdapter, which they create
 * lazily and which is cleared here when the view is destroyed, and call loading() to swap the list
 * and the loading layout.
 */
package com.briverix.theglorioussons.ui.main.collection.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.ui.main.collection.CollectionController
import com.briverix.theglorioussons.ui.main.collection.Stamps
import com.briverix.theglorioussons.ui.main.collection.album.AlbumsFragment
import com.briverix.theglorioussons.ui.main.collection.badge.BadgesFragment
import com.briverix.theglorioussons.ui.main.collection.concert.ConcertsFragment
import com.briverix.theglorioussons.ui.main.collection.merch.MerchFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.reflect.KClass

abstract class BaseCollectionFragment<VM : BaseViewModel>(clazz: KClass<VM>) : BaseFragment<VM>(clazz) {

    /**
     * Holds false until onViewCreated reads the argument; subclasses read it to choose between
     * own-profile and public-profile data.
     */
    var isPublicProfile: Boolean = false
        protected set

    /**
     * Stays an empty string unless the USER_ID argument is present and non-null.
     */
    var publicProfileId: String = ""
        protected set

    /**
     * Created by subclasses on their first list load; null means no adapter is attached to the
     * current view yet.
     */
    protected var collectionAdapter: CollectionAdapter? = null

    companion object {
        /**
         * Stores values under the same keys that onViewCreated reads back, so they live in the
         * fragment's arguments, while the view controller goes only through the constructor; any
         * Stamps value not listed below yields null.
         */
        fun newInstance(
            isPublicProfile: Boolean,
            publicProfileId: String,
            paddingBottom: Int,
            viewController: CollectionController.View?,
            type: Stamps
        ): BaseCollectionFragment<out BaseViewModel>? = when (type) {
            Stamps.BADGES -> {
                BadgesFragment(viewController).apply {
                    arguments = Bundle().apply {
                        // All four branches use this same padding key because the base
                        // onViewCreated reads only this one key.
                        putInt("BADGES_RECYCLER_VIEW_PADDING_BOTTOM", paddingBottom)
                        putBoolean("IS_VIEWING_PUBLIC_PROFILE", isPublicProfile)
                        putString("USER_ID", publicProfileId)
                    }
                }
            }
            Stamps.CONCERTS -> {
                ConcertsFragment(viewController).apply {
                    arguments = Bundle().apply {
                        putInt("BADGES_RECYCLER_VIEW_PADDING_BOTTOM", paddingBottom)
                        putBoolean("IS_VIEWING_PUBLIC_PROFILE", isPublicProfile)
                        putString("USER_ID", publicProfileId)
                    }
                }
            }
            Stamps.ALBUMS -> {
                AlbumsFragment(viewController).apply {
                    arguments = Bundle().apply {
                        putInt("BADGES_RECYCLER_VIEW_PADDING_BOTTOM", paddingBottom)
                        putBoolean("IS_VIEWING_PUBLIC_PROFILE", isPublicProfile)
                        putString("USER_ID", publicProfileId)
                    }
                }
            }
            Stamps.MERCH -> {
                MerchFragment(viewController).apply {
                    arguments = Bundle().apply {
                        putInt("BADGES_RECYCLER_VIEW_PADDING_BOTTOM", paddingBottom)
                        putBoolean("IS_VIEWING_PUBLIC_PROFILE", isPublicProfile)
                        putString("USER_ID", publicProfileId)
                    }
                }
            }
            else -> null
        }
    }

    /**
     * Every subclass inflates this one layout, which holds all the views looked up by id in this
     * class.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_badges, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt returns 0 for a missing key, so this runs whenever arguments exist; for example
        // paddingBottom 120 gives the list 120 px of bottom padding and 0 on the other sides.
        arguments?.getInt("BADGES_RECYCLER_VIEW_PADDING_BOTTOM")?.let {
            requireView().findViewById<RecyclerView>(R.id.badgesRecyclerView).apply {
                setPadding(0, 0, 0, it)
            }
        }

        // Must be set before observeBadgesLiveData below, so subclass observers and loads see the
        // right profile mode.
        arguments?.getBoolean("IS_VIEWING_PUBLIC_PROFILE")?.let {
            isPublicProfile = it
        }

        arguments?.getString("USER_ID")?.let {
            publicProfileId = it
        }

        // The QR scanner is only offered on the own merch collection
        requireView().findViewById<FloatingActionButton>(R.id.merchQRScannerButton)
            .apply {
                visibility = if (this@BaseCollectionFragment is MerchFragment && !isPublicProfile) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

        // Called last, after padding and both fields are set, so the subclass starts observing
        // with its final configuration.
        observeBadgesLiveData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released with the view, so a rebuilt view gets a new adapter on its next load.
        collectionAdapter = null
    }

    /**
     * Hides one view and shows the other, so the list and the loading layout are never visible at
     * the same time.
     */
    fun loading(isLoading: Boolean) {
        if (isLoading) {
            requireView().findViewById<RecyclerView>(R.id.badgesRecyclerView).visibility = View.GONE
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.badgesRecyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Subclasses register their list observers here; it runs once per view creation.
     */
    protected abstract fun observeBadgesLiveData()
    /**
     * The nullable Unit return lets an implementation return the result of a safe call on
     * activity.
     */
    protected abstract fun handleOnItemClicked(id: String?): Unit?
    protected abstract fun initBadgesList(badges: List<BaseModel>)
}
