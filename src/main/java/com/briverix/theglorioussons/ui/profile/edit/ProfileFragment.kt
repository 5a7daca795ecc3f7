/*
 * Edits a user profile on one screen. Text fields, a date picker and a round photo are filled from
 * the view model's profile data, and each edit goes back to the view model, which decides whether
 * the toolbar's confirm icon is shown. onViewCreated sets up views, click listeners, text watchers
 * and observers in that order, and onResume asks for the profile while none has arrived yet. A
 * photo picker and a QR scanner are started for results, and their outcomes, including fixed
 * marker strings for cancellations, go to the view model. Saving reads every field plus the picked
 * image URI, and the view model's outcome events drive a loading overlay, toasts and field errors.
 */
package com.briverix.theglorioussons.ui.profile.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.ProfileDataField
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.scanner.QRScannerActivity
import com.briverix.theglorioussons.util.addOnBeforeTextChange
import com.briverix.theglorioussons.util.getFileExtension
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import com.briverix.theglorioussons.util.updateDoB
import com.briverix.theglorioussons.util.views.DateOfBirthPicker
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar
import java.util.Date

/**
 * Keeps only the URI of the last picked image; all other screen state lives in the view model and
 * its LiveData streams.
 */
class ProfileFragment : BaseFragment<ProfileViewModel>(ProfileViewModel::class) {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_profile, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Watchers are installed before the observers, so text filled in from profile data also
        // passes through checkIfProfileFieldChanged like typed text.
        initViews()
        setupClickListeners()
        setupEditTexts()
        observeLiveData()
    }

    override fun onResume() {
        super.onResume()
        // The profile is fetched until one has come, so a return from the image picker or QR
        // scanner keeps unsaved edits and the picked picture on screen.
        if (viewModel.profileLiveData.value == null) viewModel.getProfile()
    }

    /**
     * Both handlers run for every result, and each checks its own request code, so only the one
     * whose code matches does anything.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResultPickImage(requestCode, resultCode, data)
        handleActivityResultScanQr(requestCode, resultCode, data)
    }

    /**
     * On success with a URI, the URI is kept for saving and the view model loads it for display
     * through pictureLiveData. RESULT_OK without data changes nothing. Any other result code
     * reports PICK_PHOTO_CANCELED as the PHOTO value.
     */
    private fun handleActivityResultPickImage(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val fileUri = data?.data
                if (fileUri != null) {
                    imageUri = fileUri
                    viewModel.loadPictureFromStorage(fileUri)
                }
            } else {
                viewModel.checkIfProfileFieldChanged(PICK_PHOTO_CANCELED, ProfileDataField.PHOTO)
            }

        }
    }

    private fun handleActivityResultScanQr(requestCode: Int, resultCode: Int, data: Intent?) {
        // 101 is the request code used when launching the QR scanner
        if (requestCode == QRScannerActivity.QR_SCANNING_PASSBOOK_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without the QR_SCANNER_RESULT extra is ignored, and no update is
                // requested.
                val qrCode = data?.getStringExtra("QR_SCANNER_RESULT")
                if (qrCode != null) {
                    viewModel.updateQRCode(qrCode)
                }
            } else {
                // A cancelled or failed scan reports the QR_SCAN_CANCELED marker as the QR_CODE
                // value instead of a scanned code.
                viewModel.checkIfProfileFieldChanged(QR_SCAN_CANCELED, ProfileDataField.QR_CODE)
            }

        }
    }

    private fun initViews() {
        requireView().findViewById<ScrollView>(R.id.scrollView).apply {
            isSmoothScrollingEnabled = true
        }

        initDatePicker()
    }

    private fun initDatePicker() {
        requireView().findViewById<DateOfBirthPicker>(R.id.datePicker).apply {
            // The picker opens at the current year, and its callback writes the text field in
            // month, day, year order after adding one to monthOfYear. For example, a callback of
            // (year 1990, month 4, day 9) formats date_of_birth_value with 5, 9, 1990. Setting
            // that text also fires the date-of-birth watcher.
            init(Calendar.getInstance().get(Calendar.YEAR), 1, 1) { _, year, monthOfYear, dayOfMonth ->
                requireView().findViewById<TextInputEditText>(R.id.dobEditText).setText(getString(R.string.date_of_birth_value, monthOfYear + 1, dayOfMonth, year))
            }
            // Caps the picker at the current moment, so no future date can be chosen.
            maxDate = Date().time
        }
    }

    private fun setupClickListeners() {
        requireView().findViewById<ImageView>(R.id.profileImageView).setOnClickListener {
            handleProfileImageClicked()
        }
        requireView().findViewById<TextView>(R.id.addPhotoButton).setOnClickListener {
            handleProfileImageClicked()
        }
        requireView().findViewById<TextInputEditText>(R.id.dobEditText).setOnClickListener {
            handleDateOfBirthClicked()
        }

        requireView().findViewById<TextView>(R.id.syncPassportButton).setOnClickListener {
            startActivityForResult(Intent(activity, QRScannerActivity::class.java), QRScannerActivity.QR_SCANNING_PASSBOOK_REQUEST_CODE)
        }

        // The confirm icon belongs to the host activity's toolbar and is looked up there. If the
        // activity or the icon is missing, no listener is set.
        activity?.findViewById<TextView>(R.id.profileToolbarConfirmIcon)?.setOnClickListener {
            handleConfirmIconClicked()
        }

        requireView().findViewById<TextView>(R.id.logoutButton).setOnClickListener {
            viewModel.logout()
        }
    }

    private fun handleProfileImageClicked() {
        Intent().apply {
            type = IMAGE_MIME_TYPE
            action = Intent.ACTION_GET_CONTENT
        }.also {
            startActivityForResult(
                Intent.createChooser(it, getString(R.string.profile_select_picture)),
                PICK_IMAGE_REQUEST_CODE
            )
        }
    }

    /**
     * Toggles the date picker. When it is shown, a confirm drawable appears at the end of the
     * field. The scroll runs 100 ms later so that it reads the picker's height after the layout
     * pass that follows making it visible.
     */
    private fun handleDateOfBirthClicked() {
        val datePicker = requireView().findViewById<DateOfBirthPicker>(R.id.datePicker)
        if (datePicker.visibility == View.GONE) {
            datePicker.visibility = View.VISIBLE
            requireView().findViewById<TextInputEditText>(R.id.dobEditText).setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_confirm_dob, 0)
            Handler().postDelayed({
                requireView().findViewById<ScrollView>(R.id.scrollView).smoothScrollBy(0, datePicker.height)
            },100)
        } else {
            datePicker.visibility = View.GONE
            requireView().findViewById<TextInputEditText>(R.id.dobEditText).setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, 0, 0)
        }
    }

    private fun handleConfirmIconClicked() {
        (activity as? AppCompatActivity)?.hideKeyboard()
        // All fields are read at the moment of saving, not from values cached by the watchers.
        val name = requireView().findViewById<TextInputEditText>(R.id.nameEditText)?.text.toString()
        val email = requireView().findViewById<TextInputEditText>(R.id.emailEditText)?.text.toString()
        val username = requireView().findViewById<TextInputEditText>(R.id.usernameEditText)?.text.toString()
        val location = requireView().findViewById<TextInputEditText>(R.id.streetEditText)?.text.toString()
        val city = requireView().findViewById<TextInputEditText>(R.id.cityEditText)?.text.toString()
        val postalCode = requireView().findViewById<TextInputEditText>(R.id.postalCodeEditText)?.text.toString()
        val country = requireView().findViewById<TextInputEditText>(R.id.countryEditText)?.text.toString()
        // The field holds the picked or stored date, and stays empty until one is set.
        val dob = requireView().findViewById<TextInputEditText>(R.id.dobEditText)?.text.toString()
        // Arguments go in the view model's order, with username before email. imageUri is null
        // unless a picture was picked through this fragment instance, and its extension is derived
        // from the same URI.
        viewModel.onConfirmIconClicked(
            name,
            username,
            email,
            location,
            city,
            postalCode,
            country,
            dob,
            imageUri,
            imageUri.getFileExtension(context)
        )
    }

    /**
     * Every field gets the same pair of hooks: one clears its layout error before a change, and
     * one reports the new text under its own ProfileDataField.
     */
    private fun setupEditTexts() {
        setupNameEditText()
        setupUsernameEditText()
        setupEmailEditText()
        setupStreetEditText()
        setupCityEditText()
        setupPostalCodeEditText()
        setupCountryEditText()
        setupDateOfBirthEditText()
    }

    /**
     * The error is cleared before the text changes, so a validation message goes away as soon as
     * the user edits the field. After the change, the whole current text is reported under NAME.
     */
    private fun setupNameEditText() = requireView().findViewById<TextInputEditText>(R.id.nameEditText).apply {
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.nameTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.NAME)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    private fun setupUsernameEditText() = requireView().findViewById<TextInputEditText>(R.id.usernameEditText).apply {
        // Usernames may not contain whitespace
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            return@InputFilter source.toString().filterNot {
                it.isWhitespace()
            }
        })
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.USERNAME)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    private fun setupEmailEditText() = requireView().findViewById<TextInputEditText>(R.id.emailEditText).apply {
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.EMAIL)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    /**
     * The street field maps to the profile's location: it is filled from it.location and sent as
     * location on save.
     */
    private fun setupStreetEditText() = requireView().findViewById<TextInputEditText>(R.id.streetEditText).apply {
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.streetTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.STREET)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    private fun setupCityEditText() = requireView().findViewById<TextInputEditText>(R.id.cityEditText).apply {
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.cityTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.CITY)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    private fun setupPostalCodeEditText() = requireView().findViewById<TextInputEditText>(R.id.postalCodeEditText).apply {
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.postalCodeTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.POSTAL_CODE)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    private fun setupCountryEditText() = requireView().findViewById<TextInputEditText>(R.id.countryEditText).apply {
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.countryTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.COUNTRY)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    /**
     * This watcher also fires when the picker callback or the profile observer sets the date text,
     * not only on typing.
     */
    private fun setupDateOfBirthEditText() = requireView().findViewById<TextInputEditText>(R.id.dobEditText).apply {
        addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.dobTextInputLayout).error = null
        }
    }.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            viewModel.checkIfProfileFieldChanged(p0.toString(), ProfileDataField.DATE_OF_BIRTH)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    })

    /**
     * All observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
     * are registered again with the next view.
     */
    private fun observeLiveData() {
        observeProfileLiveData()
        observeProfileUpdateLiveData()
        observeQrCodeLiveData()
        observeProfileFieldsChangedLiveData()
        observeLogoutLiveData()
        observeProfilePictureLiveData()
        observeProfileSynchronizedLiveData()
    }

    /**
     * Each setText here fires that field's watcher. The picker is synced to the stored date
     * through updateDoB, and the server photo is loaded circle-cropped with a placeholder while it
     * loads or when it is missing.
     */
    private fun observeProfileLiveData() = viewModel.profileLiveData.observeNonNull(viewLifecycleOwner) {
        requireView().findViewById<TextInputEditText>(R.id.nameEditText).setText(it.name)
        requireView().findViewById<TextInputEditText>(R.id.usernameEditText).setText(it.username)
        requireView().findViewById<TextInputEditText>(R.id.emailEditText).setText(it.email)
        requireView().findViewById<TextInputEditText>(R.id.streetEditText).setText(it.location)
        requireView().findViewById<TextInputEditText>(R.id.cityEditText).setText(it.city)
        requireView().findViewById<TextInputEditText>(R.id.postalCodeEditText).setText(it.postalCode)
        requireView().findViewById<TextInputEditText>(R.id.countryEditText).setText(it.country)
        requireView().findViewById<TextInputEditText>(R.id.dobEditText).setText(it.dateOfBirth)
        requireView().findViewById<DateOfBirthPicker>(R.id.datePicker).updateDoB(it.dateOfBirth)
        Glide.with(this).load(it.photoUrl).apply(RequestOptions.circleCropTransform())
            .placeholder(R.drawable.ic_profile_placeholder).into(requireView().findViewById(R.id.profileImageView))
    }

    /**
     * Each event is handled once: contentIfNotHandled returns null after the first read, which
     * falls to the else branch, so a redelivered event does not repeat a toast or an error.
     */
    private fun observeProfileUpdateLiveData() = viewModel.profileUpdatedLiveData.observeNonNull(viewLifecycleOwner) { singleEvent ->
        when (val outcome = singleEvent.contentIfNotHandled) {
            is Outcome.Progress -> {
                showLoading(outcome.loading)
            }
            is Outcome.Success -> {
                showLoading(false)
                context?.let { it.toast(getString(R.string.profile_updated)) }
            }
            is Outcome.Failure -> {
                showLoading(false)
                // An error that is not a ProfileInvalidDataField casts to null and reaches the
                // else branch, so it only hides the loading overlay.
                val error = outcome.genericError as? ProfileInvalidDataField
                when (error) {
                    ProfileInvalidDataField.INVALID_NAME -> {
                        requireView().findViewById<TextInputLayout>(R.id.nameTextInputLayout)?.error = getString(R.string.name_required)
                    }
                    ProfileInvalidDataField.INVALID_USERNAME -> {
                        requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout)?.error = getString(R.string.username_already_exits)
                    }
                    ProfileInvalidDataField.INVALID_EMPTY_USERNAME -> {
                        requireView().findViewById<TextInputLayout>(R.id.usernameTextInputLayout)?.error = getString(R.string.username_required)
                    }
                    ProfileInvalidDataField.INVALID_EMAIL -> {
                        requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout)?.error = getString(R.string.email_empty_error)
                    }
                    else -> Unit
                }
            }
            else -> {
                Unit
            }
        }
    }

    /**
     * Only OK changes state. It reports an empty QR_CODE value to the view model and shows a
     * toast. QR_NOT_FOUND and QR_USED show only toasts, and other states are ignored.
     */
    private fun observeQrCodeLiveData() = viewModel.qrCodeLiveData.observeNonNull(viewLifecycleOwner) {
        when (it.createAccountState) {
            CreateAccountState.OK -> {
                viewModel.checkIfProfileFieldChanged("", ProfileDataField.QR_CODE)
                context?.let { it.toast(getString(R.string.qr_updated)) }
            }
            CreateAccountState.QR_NOT_FOUND -> {
                context?.let { it.toast(getString(R.string.api_signup_invalid_qr)) }
            }
            CreateAccountState.QR_USED -> {
                context?.let { it.toast(getString(R.string.qr_already_used)) }
            }
            else -> Unit
        }
    }

    /**
     * The confirm icon is visible only while the view model's changed flag is true, and it is
     * hidden (GONE) otherwise.
     */
    private fun observeProfileFieldsChangedLiveData() = viewModel.getProfileFieldsChangedLiveData().observeNonNull(viewLifecycleOwner) {
        activity?.findViewById<TextView>(R.id.profileToolbarConfirmIcon)?.apply {
            visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    /**
     * Opens login in a new task and clears the current one, so back navigation cannot return to
     * the profile. The C_SID extra is copied from the host activity's intent and is null when that
     * extra is absent.
     */
    private fun observeLogoutLiveData() = viewModel.getLogoutLiveData().observeNonNull(viewLifecycleOwner) {
        val intent = Intent(context, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("C_SID", activity?.intent?.getStringExtra("C_SID"))
        startActivity(intent)
    }

    /**
     * The locally picked picture is decoded as a bitmap and circle-cropped without a placeholder.
     * It replaces the shown photo until the profile data emits again.
     */
    private fun observeProfilePictureLiveData() = viewModel.pictureLiveData.observeNonNull(viewLifecycleOwner) {
        Glide.with(this)
            .asBitmap()
            .load(it)
            .apply(RequestOptions.circleCropTransform())
            .into(requireView().findViewById(R.id.profileImageView))
    }

    /**
     * A true flag refetches the profile so the fields show the synchronized data. A false flag is
     * ignored.
     */
    private fun observeProfileSynchronizedLiveData() = viewModel.getIsProfileSynchronizedLiveData().observeNonNull(viewLifecycleOwner) {
        if (it) {
            viewModel.getProfile()
        }
    }

    /**
     * The loading overlay and the scrollable form are never visible together: one is always
     * VISIBLE and the other GONE.
     */
    private fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.loadingLayout).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
        }
    }

    /**
     * Set only by a successful pick and kept across later cancellations. It lives only in this
     * fragment instance, not in saved state.
     */
    private var imageUri: Uri? = null

    companion object {
        /**
         * Must differ from QRScannerActivity.QR_SCANNING_PASSBOOK_REQUEST_CODE, because both
         * result handlers see every result and tell them apart by this code.
         */
        private const val PICK_IMAGE_REQUEST_CODE = 100
        private const val IMAGE_MIME_TYPE = "image/*"
        /**
         * These markers are sent as field values when the scanner or the photo picker ends without
         * a result.
         */
        private const val QR_SCAN_CANCELED = "qr_scan_canceled"
        private const val PICK_PHOTO_CANCELED = "pick_photo_canceled"
    }
}
