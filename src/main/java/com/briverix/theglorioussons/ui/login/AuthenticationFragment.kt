/*
 * Shows one screen that works either as a login form or as an account-creation form, chosen by a
 * mode flag kept across recreation. Login sends the email and password straight to the host's view
 * controller. Registration first sends a ProfileModel and the password to the activity-shared
 * LoginViewModel. The fragment observes that model's validProfileLiveData, which either forwards
 * the profile to the host for account creation or marks the invalid field. Each field's error is
 * cleared as soon as the user edits that field. An optional QR code can be typed or filled in from
 * QRScannerActivity.
 */
package com.briverix.theglorioussons.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.ui.main.scanner.QRScannerActivity
import com.briverix.theglorioussons.util.addOnBeforeTextChange
import com.briverix.theglorioussons.util.convertDpToPixel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.fragment_authentication.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The empty primary constructor is what the framework calls when it recreates the fragment, so no
 * fields can be passed through it.
 */
class AuthenticationFragment() : Fragment() {
    /**
     * The secondary constructor assigns these, and the click listeners and the observer read them.
     * When the system rebuilds the fragment with the empty constructor, the controllers are taken
     * from the host activity in onAttach and the mode from the saved state.
     */
    private lateinit var navigationController: LoginController.Navigation
    private lateinit var parentViewController: LoginController.View
    private var isCreateAccountMode = false
    /**
     * sharedViewModel scopes the ViewModel to the host activity, so its LiveData is shared with
     * anything else in that activity that uses the same ViewModel.
     */
    private val loginViewModel: LoginViewModel by sharedViewModel()

    /**
     * Used when the host creates the fragment directly; isCreateAccountMode defaults to login
     * mode.
     */
    constructor(
            navigationController: LoginController.Navigation,
            parentViewController: LoginController.View,
            isCreateAccountMode: Boolean = false
    ) : this() {
        this.navigationController = navigationController
        this.parentViewController = parentViewController
        this.isCreateAccountMode = isCreateAccountMode
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assigned only when the secondary constructor did not run; the cast throws
        // ClassCastException if the host activity does not implement the interface.
        if (!::navigationController.isInitialized) navigationController = context as LoginController.Navigation
        if (!::parentViewController.isInitialized) parentViewController = context as LoginController.View
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_authentication, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On first creation the bundle is null and the constructor's mode stays; after recreation
        // the saved flag replaces the default false.
        savedInstanceState?.let { isCreateAccountMode = it.getBoolean(CREATE_ACCOUNT_MODE_STATE) }

        // The mode must be applied before listeners are set, because both paths only toggle texts
        // and visibility on views that already exist.
        if (isCreateAccountMode) {
            handleCreateAccountMode()
        } else {
            handleLoginMode()
        }

        setupClickListeners()

        setupEditTexts()

        // The observer is bound to viewLifecycleOwner, so it is dropped with the view and attached
        // again on every onViewCreated.
        observeValidProfileLiveData()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the mode under the same key that onViewCreated reads back.
        outState.putBoolean(CREATE_ACCOUNT_MODE_STATE, isCreateAccountMode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans, a missing intent, or other request codes leave the QR field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // 101 is the request code used when launching the QR scanner
            if ((data != null) && (requestCode == QRScannerActivity.QR_SCANNING_PASSBOOK_REQUEST_CODE)) {
                val qrCode = data.getStringExtra("QR_SCANNER_RESULT")

                if (qrCode != null) {
                    qrEditText.setText(qrCode)
                    // Long scanned codes are cut off at the end on screen, while the full text
                    // stays in the field.
                    qrEditText.ellipsize = TextUtils.TruncateAt.END
                }
            }
        }
    }

    /**
     * In login mode the registration-only inputs and the QR underline are hidden, and the
     * forgot-password button and sign-in description are shown.
     */
    private fun handleLoginMode() {
        toolbarTitle.text = getString(R.string.login_navigation_title)
        actionButton.text = getString(R.string.login_button)
        qrTextInputLayout.visibility = View.GONE
        qrScanImageView.visibility = View.GONE
        qrScanBottomView.visibility = View.GONE
        nameTextInputLayout.visibility = View.GONE
        usernameTextInputLayout.visibility = View.GONE
        newsCheckBox.visibility = View.GONE
        forgotPasswordButton.visibility = View.VISIBLE
        signInDescriptionLayout.visibility = View.VISIBLE
    }

    private fun handleCreateAccountMode() {
        toolbarTitle.text = getString(R.string.register_navigation_title)
        actionButton.text = getString(R.string.register_button)
        qrTextInputLayout.visibility = View.VISIBLE
        qrScanImageView.visibility = View.VISIBLE
        qrScanBottomView.visibility = View.VISIBLE
        nameTextInputLayout.visibility = View.VISIBLE
        usernameTextInputLayout.visibility = View.VISIBLE
        newsCheckBox.visibility = View.VISIBLE
        signInDescriptionLayout.visibility = View.GONE
    }

    private fun setupClickListeners() {
        setupOnBackIconClickListener()
        setupOnActionButtonClickListener()
        setupOnForgotPasswordClickListener()
        setupOnQrScanClickListener()
    }

    private fun setupOnBackIconClickListener() {
        backIcon.setOnClickListener {
            navigationController.onAuthenticationBackPressed()
        }
    }

    /**
     * Login and registration take different paths: login calls the host directly with no checks
     * here, while registration goes through the ViewModel and its result arrives later in
     * observeValidProfileLiveData.
     */
    private fun setupOnActionButtonClickListener() {
        actionButton.setOnClickListener {
            val email = emailEditText.text.toString()
            val password = passwordEditText.text.toString()
            if (isCreateAccountMode) {
                val name = nameEditText.text.toString()
                val username = usernameEditText.text.toString()
                val userEmail = emailEditText.text.toString()
                // A null or empty QR text becomes "", so the profile always gets a non-null
                // qrCode.
                val qr = if (qrEditText.text.isNullOrEmpty()) "" else qrEditText.text.toString()
                val newsAndOffers = newsCheckBox.isChecked
                loginViewModel.onCreateAccountClicked(
                        ProfileModel(
                                name = name,
                                username = username,
                                email = userEmail,
                                qrCode = qr,
                                isNewsChecked = newsAndOffers,
                                postalCode = null
                        ), password
                )
            } else {
                parentViewController.onLogin(email, password)
            }
        }
    }

    private fun setupOnForgotPasswordClickListener() {
        forgotPasswordButton.setOnClickListener {
            navigationController.goToForgotPassword()
        }
    }

    /**
     * The scanner's answer comes back through onActivityResult under the same request code.
     */
    private fun setupOnQrScanClickListener() {
        qrScanImageView.setOnClickListener {
            val intent = Intent(activity, QRScannerActivity::class.java)
            startActivityForResult(intent, QRScannerActivity.QR_SCANNING_PASSBOOK_REQUEST_CODE)
        }
    }

    private fun setupEditTexts() {
        setupNameEditText()
        setupUsernameEditText()
        setupEmailEditText()
        setupPasswordEditText()
        setupQrEditText()
    }

    private fun setupNameEditText() {
        // Clearing the error before each change removes a validation message as soon as the user
        // starts correcting that field.
        nameEditText.addOnBeforeTextChange { _, _, _, _ ->
            nameTextInputLayout.error = null
        }
    }

    private fun setupUsernameEditText() {
        // Usernames may not contain whitespace
        usernameEditText.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            source.toString().filterNot { it.isWhitespace() }
        })

        // The filter above returns the input with whitespace removed as the replacement text, so
        // typing or pasting "jo hn" inserts "john".
        usernameEditText.addOnBeforeTextChange { _, _, _, _ ->
            usernameTextInputLayout.error = null
        }
    }

    private fun setupEmailEditText() {
        emailEditText.addOnBeforeTextChange { s, start, before, count ->
            emailTextInputLayout.error = null
        }
    }

    private fun setupPasswordEditText() {
        passwordEditText.addOnBeforeTextChange { s, start, before, count ->
            passwordTextInputLayout.error = null
        }
    }

    /**
     * Styles the underline under the QR field: blank or whitespace-only text gives a 1dp
     * light-gray line, and any other text gives a 2dp primary-colored line; dp values are
     * converted to pixels and truncated to Int.
     */
    private fun setupQrEditText(): TextWatcher {
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (it.isBlank()) {
                        qrScanBottomView.setBackgroundColor(
                                qrScanBottomView.resources.getColor(
                                        R.color.lightGray,
                                        null
                                )
                        )
                        qrScanBottomView.layoutParams.height =
                                qrScanBottomView.context.convertDpToPixel(1f).toInt()
                    } else {
                        qrScanBottomView.setBackgroundColor(
                                qrScanBottomView.resources.getColor(
                                        R.color.colorPrimary,
                                        null
                                )
                        )
                        qrScanBottomView.layoutParams.height =
                                qrScanBottomView.context.convertDpToPixel(2f).toInt()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                    Unit
        }
        // The watcher runs after every edit, including the setText done in onActivityResult.
        qrEditText.addTextChangedListener(textWatcher)

        return textWatcher
    }

    private fun observeValidProfileLiveData() {
        // When contentIfNotHandled yields null, no branch of the when matches and nothing happens.
        loginViewModel.validProfileLiveData.observeNonNull(viewLifecycleOwner) { it ->
            when (val validProfileResource = it.contentIfNotHandled) {
                is Outcome.Success -> {
                    // Success carries the validated profile together with the password that was
                    // sent with it.
                    val profileModel = validProfileResource.data.profileModel
                    val password = validProfileResource.data.password
                    // The host performs the actual account creation.
                    parentViewController.onCreateAccount(profileModel, password)
                }
                is Outcome.Failure -> {
                    // Turns off the loading shown by Progress, then writes the message into the
                    // field matching the reported error; any other value matches no branch and
                    // changes no field.
                    parentViewController.showLoading(false)
                    when (validProfileResource.genericError) {
                        ProfileInvalidDataField.INVALID_NAME -> nameTextInputLayout.error =
                                getString(R.string.name_required)
                        // INVALID_USERNAME shows the "already exists" message, while an empty
                        // username has its own INVALID_EMPTY_USERNAME case.
                        ProfileInvalidDataField.INVALID_USERNAME -> usernameTextInputLayout.error =
                                getString(R.string.username_already_exits)
                        ProfileInvalidDataField.INVALID_EMPTY_USERNAME -> usernameTextInputLayout.error =
                                getString(R.string.username_required)
                        ProfileInvalidDataField.INVALID_PASSWORD -> passwordTextInputLayout.error =
                                getString(R.string.password_empty_error)
                        ProfileInvalidDataField.INVALID_EMAIL -> emailTextInputLayout.error =
                                getString(R.string.email_empty_error)
                    }
                }
                is Outcome.Progress -> {
                    // Loading stays on until a Failure arrives; a Success leaves it to the host.
                    parentViewController.showLoading(true)
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key shared by onSaveInstanceState and onViewCreated.
         */
        private const val CREATE_ACCOUNT_MODE_STATE = "CREATE_ACCOUNT_MODE_STATE"
    }
}
