/*
 * Supplies the collection screen's four tabs to a view pager, with one collection fragment per
 * Stamps category. The secondary constructor builds these fragments once, and getItem returns them
 * by position. Tab titles come from string resources that take the matching entry of
 * itemsCountList as a format argument when counts exist. setData swaps that list and calls
 * notifyDataSetChanged so the titles refresh. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the
 * visible page in the resumed state.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.content.Context
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.collection.common.BaseCollectionFragment

class CollectionViewPagerAdapter(
    fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    companion object {
        private const val ALBUMS_FRAGMENT = 0
        private const val CONCERTS_FRAGMENT = 1
        private const val BADGES_FRAGMENT = 2

        /**
         * Returned by getCount and equal to the number of entries in TABS_TITLES.
         */
        private const val FRAGMENTS_COUNT = 4

        /**
         * Indexed by page position, so the order must match the fragments list: albums, concerts,
         * stamps (the BADGES fragment), then merch.
         */
        private val TABS_TITLES = listOf(
            R.string.tab_albums,
            R.string.tab_concerts,
            R.string.tab_stamps,
            R.string.tab_merch
        )
    }

    private val fragments: MutableList<Fragment> = mutableListOf()
    private lateinit var context: Context
    /**
     * Count strings per tab, in the same order as TABS_TITLES; an empty list makes titles show
     * without counts.
     */
    private lateinit var itemsCountList: List<String>

    constructor(
        fragmentManager: FragmentManager,
        viewController: CollectionController.View,
        context: Context,
        paddingBottom: Int,
        isPublicProfile: Boolean,
        itemsCountList: List<String>,
        publicProfileId: String
    ) : this(fragmentManager) {
        // Kept for the string lookups in getPageTitle.
        this.context = context
        this.itemsCountList = itemsCountList
        // Stops adding tabs once a fragment can't be created
        fragments.apply {
            add(
                BaseCollectionFragment.newInstance(
                    isPublicProfile,
                    publicProfileId,
                    paddingBottom,
                    viewController,
                    Stamps.ALBUMS
                ) ?: return@apply
            )
            add(
                BaseCollectionFragment.newInstance(
                    isPublicProfile,
                    publicProfileId,
                    paddingBottom,
                    viewController,
                    Stamps.CONCERTS
                ) ?: return@apply
            )
            add(
                BaseCollectionFragment.newInstance(
                    isPublicProfile,
                    publicProfileId,
                    paddingBottom,
                    viewController,
                    Stamps.BADGES
                ) ?: return@apply
            )
            add(
                BaseCollectionFragment.newInstance(
                    isPublicProfile,
                    publicProfileId,
                    paddingBottom,
                    viewController,
                    Stamps.MERCH
                ) ?: return@apply
            )
        }
    }

    /**
     * Positions 0 to 2 map to their named constants, and any other position returns the fourth
     * fragment, the merch tab.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            ALBUMS_FRAGMENT -> fragments[ALBUMS_FRAGMENT]
            CONCERTS_FRAGMENT -> fragments[CONCERTS_FRAGMENT]
            BADGES_FRAGMENT -> fragments[BADGES_FRAGMENT]
            else -> fragments[3]
        }
    }

    fun setData(itemsCountList: List<String>) {
        this.itemsCountList = itemsCountList
        // The tab layout linked to this adapter re-reads getPageTitle after this, so the new
        // counts appear.
        notifyDataSetChanged()
    }

    override fun getPageTitle(position: Int): String {
        // Example: with itemsCountList ["3", "5", "0", "2"], position 1 formats tab_concerts with
        // "5"; before any list is set, or with an empty one, the plain resource string is used.
        return if (::itemsCountList.isInitialized && itemsCountList.isNotEmpty()) {
            context.getString(TABS_TITLES[position], itemsCountList[position])
        } else {
            context.getString(TABS_TITLES[position])
        }
    }

    override fun getCount(): Int {
        return FRAGMENTS_COUNT
    }

    /**
     * Returning null means this adapter stores no page state, so nothing is restored from it
     * later.
     */
    override fun saveState(): Parcelable? {
        return null
    }

}
