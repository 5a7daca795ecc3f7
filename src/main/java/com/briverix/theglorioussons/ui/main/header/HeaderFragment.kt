/*
 * Shows a profile header with name, verified badge, location and a round photo, either for the
 * signed-in user or for another user's public profile. The factory stores the mode flag and user
 * id in the arguments. onViewCreated reads the flag to choose which repository sync signal to
 * observe, and onResume asks the ViewModel for the profile so that its LiveData fills the views.
 * Whenever the chosen sync LiveData emits true, the profile is requested again with the stored
 * userId, and only the own-profile header gets a click listener that opens profile editing.
 */
package com.briverix.theglorioussons.ui.main.header

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.MainActivityController
import com.briverix.theglorioussons.ui.publicprofile.PublicUserActivity
import com.briverix.theglorioussons.util.observeNonNull
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import kotlinx.android.synthetic.main.fragment_header.*

class HeaderFragment : BaseFragment<HeaderViewModel>(HeaderViewModel::class) {

    // Set only when the host is a MainActivity; otherwise it stays null and a header click does
    // nothing.
    private var mainActivityNavigationController: MainActivityController.Navigation? = null
    private var isPublicProfile = false
    // An empty value means the user's own profile: HeaderViewModel.getProfile then reads from the
    // local store instead of fetching by id. It stays empty until onResume reads USER_ID.
    private var userId = ""

    companion object {
        private const val IS_VIEWING_PUBLIC_PROFILE = "IS_VIEWING_PUBLIC_PROFILE"
        private const val USER_ID = "USER_ID"

        fun newInstance(isPublicProfile: Boolean, userId: String): HeaderFragment {
            return HeaderFragment().apply {
                val bundle = Bundle()
                bundle.putBoolean(IS_VIEWING_PUBLIC_PROFILE, isPublicProfile)
                bundle.putString(USER_ID, userId)

                arguments = bundle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_header, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initMainActivityControllers()

        // Read before the observers are chosen; onResume reads it again.
        isPublicProfile = arguments?.getBoolean(IS_VIEWING_PUBLIC_PROFILE) ?: false
        setupLiveDataObservers()
    }

    override fun onResume() {
        super.onResume()
        // The click listener is attached only in own-profile mode, and it is set again on every
        // resume, replacing the previous one.
        arguments?.let {
            isPublicProfile = it.getBoolean(IS_VIEWING_PUBLIC_PROFILE)
            if (!isPublicProfile) {
                setOnProfileClickListener()
            }
        }

        // This runs on each resume, so the profile is fetched again every time the fragment
        // returns to the foreground. If USER_ID is absent, userId keeps its old value and nothing
        // is fetched.
        arguments?.getString(USER_ID)?.let {
            userId = it
            viewModel.getProfile(it)
        }
    }

    private fun initMainActivityControllers() {
        (activity as? MainActivity)?.run {
            mainActivityNavigationController = this
        }
    }

    // The profile and picture observers are registered in both modes; only the sync source
    // differs.
    private fun setupLiveDataObservers() {
        observeProfileLiveData()

        if (isPublicProfile) {
            observePublicProfileSynchronizedLiveData()
        } else {
            observeProfileSynchronizedLiveData()
        }

        observeProfilePictureLiveData()
    }

    private fun observeProfileLiveData() {
        viewModel.profileLiveData.observeNonNull(this) { profileModel ->
            nameTextView.text = profileModel.name

            verifiedImageView.visibility = if (profileModel.verified) {
                View.VISIBLE
            } else {
                View.GONE
            }

            val city = profileModel.city
            val country = profileModel.country

            // Both values must be present. If either is null, the unknown-location text is shown.
            if (city != null && country != null) {
                locationTextView.text = getString(R.string.city_country_info, city, country)
            } else locationTextView.text = getString(R.string.profile_unkown_location)

            // photoUrl takes precedence; otherwise photoPath becomes a Firebase Storage reference.
            Glide.with(this)
                .load(profileModel.photoUrl ?: profileModel.photoPath?.let { FirebaseStorage.getInstance().getReference(it) })
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.ic_profile_placeholder)
                .into(profileImageView)

            // The ViewModel marks every profile fetched by id as public. This branch therefore
            // retitles the host toolbar with the name, or with an empty title when the name is
            // null.
            if (profileModel.isPublicProfile == true) {
                (activity as PublicUserActivity).setToolbarTitle(profileModel.name.orEmpty())
            }
        }
    }

    private fun observeProfileSynchronizedLiveData() {
        // userId is read when the emission arrives. A true value before onResume still holds ""
        // loads the own profile.
        viewModel.getIsProfileSynchronizedLiveData().observeNonNull(this) { isSync ->
            if (isSync) {
                viewModel.getProfile(userId)
            }
        }
    }

    private fun observePublicProfileSynchronizedLiveData() {
        viewModel.getIsPublicProfileSynchronizedLiveData().observeNonNull(this) { isSync ->
            if (isSync) {
                viewModel.getProfile(userId)
            }
        }
    }

    private fun observeProfilePictureLiveData() {
        // Each non-null bitmap is drawn cropped into the same view. A later Glide into() on that
        // view replaces the earlier request, so whichever load starts last sets the photo.
        viewModel.pictureLiveData.observeNonNull(this) {
            Glide.with(this)
                .asBitmap()
                .load(it)
                .apply(RequestOptions.circleCropTransform())
                .into(profileImageView)
        }
    }

    private fun setOnProfileClickListener() {
        rootLayout.setOnClickListener { mainActivityNavigationController?.navigateToEditProfile() }
    }

}
