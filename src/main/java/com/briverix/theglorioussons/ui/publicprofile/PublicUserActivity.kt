/*
 * Shows another user's public profile. The user id is read from the launching intent, and the view
 * model is then asked to sync and load the profile. Each non-null profile emission builds a
 * collection pager fragment for that id with per-tab item counts. Data listeners are registered in
 * onCreate and removed in onDestroy. Back presses close an open badge detail panel first;
 * otherwise they delete the profile and finish.
 */
package com.briverix.theglorioussons.ui.publicprofile

import android.os.Bundle
import android.view.View
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionViewPagerFragment
import com.briverix.theglorioussons.util.animateTranslationY
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.activity_public_user.*

class PublicUserActivity :
    BaseViewModelActivity<PublicUserViewModel>(PublicUserViewModel::class), PublicUserActivityController.View {

    // A caller can pass the user either as a parcelled UserSearchResponse or as a plain id string.
    // Both keys are read in handleIntentExtra.
    companion object {
        const val PUBLIC_USER_EXTRA = "PUBLIC_USER"
        const val PUBLIC_USER_ID_EXTRA = "PUBLIC_USER_ID_EXTRA"
    }

    //region Lifecycle --------------------------------------------------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_user)

        // Runs before syncData and getProfile so the view model already holds the public user id
        // when loading starts.
        handleIntentExtra()

        viewModel.apply {
            syncData()
            getProfile()
        }

        setDataListeners()

        // The toolbar back icon calls finish directly, so it skips the badge-panel check and the
        // deleteProfile call in onBackPressed.
        profileBackIcon.setOnClickListener { finish() }

        observeProfileLiveData()
    }

    //endregion ---------------------------------------------------------------------------------------------------------------------------------------------------

    //region Controller -------------------------------------------------------------------------------------------------------------------------------------------
    override fun setToolbarTitle(name: String) {
        // Implements the controller's View callback by writing the name into the toolbar title.
        toolbarTitle.text = name
    }

    //endregion ---------------------------------------------------------------------------------------------------------------------------------------------------

    //region Private methods --------------------------------------------------------------------------------------------------------------------------------------

    private fun handleIntentExtra() {
        intent.getParcelableExtra<UserSearchResponse>(PUBLIC_USER_EXTRA)?.let {
            viewModel.setPublicUserId(it.objectId)
        }

        // The string extra is applied after the parcel, so if both are present the view model
        // receives the string id last.
        intent.getStringExtra(PUBLIC_USER_ID_EXTRA)?.let(viewModel::setPublicUserId)
    }

    private fun setDataListeners() {
        with(viewModel) {
            // Each listener is registered with an empty callback. Every setter here has a matching
            // remove call in removeDataListeners.
            setBadgesListener {}
            setRewardsListener {}
            setConcertsListener {}
            setAlbumsListener {}
            setMerchListener {}
            setMediaListener {}
            setProfileListener {}
        }
    }

    private fun removeDataListeners() {
        with(viewModel) {
            removeBadgesListener()
            removeRewardsListener()
            removeConcertsListener()
            removeAlbumsListener()
            removeMerchListener()
            removeMediaListener()
            removeProfileListener()
        }
    }

    // The fragment is placed in contentsLayout with addToBackStack false, and isPublicProfile is
    // true with zero bottom padding.
    private fun setupCollectionFragment(itemsCount: Array<String>, id: String) {
        switchFragment(
            fragment = CollectionViewPagerFragment.newInstance(
                paddingBottom = 0,
                isPublicProfile = true,
                userId = id,
                itemsCountArray = itemsCount
            ),
            container = R.id.contentsLayout,
            addToBackStack = false
        )
    }

    private fun handleBadgeCollectionOnBackPressed() {
        when {
            // While badge details are visible, back only animates that panel out and keeps the
            // activity open.
            badgeDetailsRootLayout.visibility == View.VISIBLE -> badgeDetailsLayout.animateTranslationY(needToHideParent = true)
            else -> {
                // deleteProfile runs before finish, so the view model's call happens on this
                // leaving path.
                viewModel.deleteProfile()
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the seven listeners that setDataListeners added in onCreate.
        removeDataListeners()
    }

    override fun onBackPressed() {
        handleBadgeCollectionOnBackPressed()
    }

    private fun observeProfileLiveData() {
        viewModel.getProfileLiveData().observeNonNull(this) {
            // Index order albums, concerts, stamps, merch (the tab order) goes into itemsCount, e.g.
            // 3, 0, 2, 1 gives ["3","0","2","1"].
            val countArray =
                arrayOf(it.nrOfAlbums.toString(), it.nrOfConcerts.toString(), it.nrOfStamps.toString(), it.nrOfMerchs.toString())
            // With a null id no fragment is set up. Each emission with an id calls
            // setupCollectionFragment again.
            it.id?.let {
                setupCollectionFragment(countArray, it)
            }
        }
    }


    //endregion ---------------------------------------------------------------------------------------------------------------------------------------------------


}
