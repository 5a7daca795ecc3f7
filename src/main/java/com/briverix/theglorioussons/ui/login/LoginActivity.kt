/*
 * Drives the sign-in screen: it swaps fragments in R.id.container for choosing a method, email
 * login or sign-up and password reset, and signs in through FirebaseAuth by email, by Facebook or
 * from a saved session. Every successful sign-in funnels into onAuthenticationResponse, which
 * links the Tiki client, starts RegistrationIntentService and, when online, asks the view model to
 * create the default channel. The view model reports back through two LiveData streams:
 * saveUserAccountLiveData for account creation outcomes, and chatCreatedLiveData, whose arrival
 * triggers a Remote Config fetch that chooses between the subscription check and MainActivity. The
 * Facebook callback is registered in onCreate, and activity results must be forwarded to
 * callbackManager for it to fire.
 */
package com.briverix.theglorioussons.ui.login

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.BuildConfig
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.ui.base.BaseActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.premium.PremiumActivity
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.briverix.theglorioussons.util.chat.service.RegistrationIntentService
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.identifyWith
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Acts as both the navigation and the view side of LoginController, so the fragments created here
 * receive this activity and call back into it.
 */
class LoginActivity : BaseActivity(), LoginController.Navigation, LoginController.View {

    companion object {
        /**
         * Key looked up in the entitlements map returned by Purchases in handleIncomingIntent; an
         * active entry under it sends the user straight to MainActivity.
         */
        private const val ENTITLEMENT_ID = "app_acccess"
        /**
         * Remote Config key; only a value of exactly 1 makes the tgsUnion flavor check the
         * subscription.
         */
        private const val REQUIRES_SUBSCRIPTION = "requires_subscription"
        private const val EMAIL_PERMISSION = "email"
        private const val PROFILE_PERMISSION = "public_profile"
        /**
         * Compared with BuildConfig.FLAVOR; any other flavor skips the subscription check
         * entirely.
         */
        private const val FLAVOR_TGS = "tgsUnion"
        /**
         * Extra on the MainActivity intent carrying the Boolean delivered by chatCreatedLiveData.
         */
        const val EXTRA_IS_BETA_USER = "EXTRA_IS_BETA_USER"
    }

    /**
     * Receives Facebook login results, but only because onActivityResult forwards them to it; it
     * is unregistered in onDestroy.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Set in initNetworkListener; while it is still null, isNetworkAvailable returns false.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Created on first access, which happens in onCreate when the LiveData observers are attached.
     */
    internal val loginViewModel by lazy { getViewModel<LoginViewModel>() }
    private lateinit var loginManager: LoginManager
    private lateinit var auth: FirebaseAuth

    private val tikiUserPref: TikiUserPref by lazy { getKoin().get<TikiUserPref>() }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()

        // Runs before any fragment is shown, so loginManager is initialised and its callback
        // registered before goToFacebookLogin can be called.
        setupLoginManager()

        initNetworkListener()

        // The chooser is the starting screen, and back from the authentication fragment returns to
        // it.
        switchFragment(LoginChooserFragment(this))

        // Observers are attached once here, bound to this activity's lifecycle, so results from
        // saveNewAccount and createDefaultChannel reach the handlers below.
        observeSaveUserLiveData()
        observeChatCreatedLiveData()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forward, the Facebook callback registered in setupLoginManager would never
        // receive the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = auth.currentUser
        // A null user does nothing and the chooser stays visible; an existing session skips the
        // login screens.
        onAuthenticationResponse(currentUser)
    }

    override fun onDestroy() {
        super.onDestroy()
        loginManager.unregisterCallback(callbackManager)
    }


    override fun onBackPressed() {
        // Only the authentication fragment intercepts back, returning to the chooser instead of
        // leaving the activity; other fragments, such as forgot password, get the default
        // behaviour.
        if (supportFragmentManager.findFragmentById(R.id.container) is AuthenticationFragment) {
            onAuthenticationBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun goToManualLogin() {
        switchFragment(AuthenticationFragment(this,this))
    }

    override fun goToManualSignUp() {
        switchFragment(AuthenticationFragment(this,this, isCreateAccountMode = true))
    }

    override fun goToForgotPassword() {
        switchFragment(ForgotPasswordFragment.newInstance(this,this))
    }

    override fun goToFacebookLogin() {
        loginManager.logInWithReadPermissions(this, listOf(PROFILE_PERMISSION, EMAIL_PERMISSION))
    }

    override fun onAuthenticationBackPressed() {
        switchFragment(LoginChooserFragment(this))
    }

    /**
     * The loading overlay stays up until saveUserAccountLiveData emits, where
     * observeSaveUserLiveData hides it.
     */
    override fun onCreateAccount(profileModel: ProfileModel, password: String) {
        hideKeyboard()
        showLoading(true)
        loginViewModel.saveNewAccount(profileModel, password)
    }

    override fun onForgotPassword(email: String) {
        hideKeyboard()

        // Only a successful task shows the confirmation toast.
        auth.sendPasswordResetEmail(email)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    toast(getString(R.string.account_forgot_confirmation), Toast.LENGTH_SHORT)
                }
            }
    }


    override fun onLogin(email: String, password: String) {
        hideKeyboard()
        showLoading(true)

        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                showLoading(false)
                // The overlay is hidden first; on success onAuthenticationResponse shows it again
                // while the follow-up work runs.
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    val user = auth.currentUser
                    onAuthenticationResponse(user)
                } else {
                    // If sign in fails, display a message to the user.
                    toast(getString(R.string.account_connect_failed, task.exception?.message),
                        Toast.LENGTH_SHORT)
                }
            }
    }

    override fun showLoading(value: Boolean) {
        findViewById<View>(R.id.loadingLayout).visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Registers one callback for all Facebook logins: success exchanges the Facebook token for a
     * Firebase credential, then saves the account through the view model, whose outcome arrives
     * via saveUserAccountLiveData.
     */
    private fun setupLoginManager() {
        loginManager = LoginManager.getInstance()

        loginManager.registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                val token = result.accessToken

                // A null access token ends the flow without any message.
                token?.let { accessToken ->
                    val credential = FacebookAuthProvider.getCredential(accessToken.token)
                    auth.signInWithCredential(credential)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                auth.currentUser?.let { firebaseUser ->
                                    showLoading(true)
                                    loginViewModel.saveNewAccount(firebaseUser)
                                }
                            } else {
                                this@LoginActivity.toast(
                                    getString(R.string.account_connect_failed, task.exception?.message),
                                    Toast.LENGTH_SHORT)
                            }
                        }
                }
            }

            // Cancelling leaves the chooser screen as it was.
            override fun onCancel() {}

            override fun onError(error: FacebookException) {
                Log.e("FB", error.toString())
                when (error) {
                    is FacebookAuthorizationException -> {
                        // On an authorization error with a token still cached, this logs out and
                        // starts the same login again; with no cached token the error is dropped
                        // without a message.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut()
                            loginManager.logInWithReadPermissions(
                                this@LoginActivity,
                                listOf(PROFILE_PERMISSION, EMAIL_PERMISSION))
                        }
                    }
                    else -> error.message?.let { this@LoginActivity.toast(it) }
                }
            }

        })
    }

    /**
     * Only fetches the system ConnectivityManager for isNetworkAvailable; no callback is
     * registered.
     */
    private fun initNetworkListener() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun switchFragment(fragment: Fragment) {
        // Always targets R.id.container; the third argument is passed through unchanged to the
        // base activity's overload.
        switchFragment(fragment, R.id.container, false)
    }

    /**
     * onAuthenticationResponse to perform common actions when using a Controller that needs auth
     */
    private fun onAuthenticationResponse(user: FirebaseUser?) = user?.let {
        // Runs only for a non-null user; for null the let block is skipped and nothing happens.
        tikiLogin(it)
        showLoading(true)
        startService(Intent(this, RegistrationIntentService::class.java))
        // The overlay stays visible until navigateToMainScreen or handleIncomingIntent hides it
        // after chatCreatedLiveData fires; when offline, createDefaultChannel is not called here.
        if (isNetworkAvailable()) {
            loginViewModel.createDefaultChannel()
        }
    }

    /**
     * Returns the task from loginTikiClient; the completion listener stores a non-null result in
     * TikiUserPref, and a failure is only logged.
     */
    private fun tikiLogin(user: FirebaseUser) =
        loginViewModel.loginTikiClient(user)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val result = task.result
                    Log.d(LoginActivity::class.java.simpleName,
                        "tikiLogin() result = $result")
                    result?.let {
                        tikiUserPref.setTikiUser(it)
                    }
                }else{
                    Log.e(LoginActivity::class.java.simpleName,
                        "tikiLogin() task.error = ${task.exception}")
                }
            }

    private fun observeSaveUserLiveData() {
        loginViewModel.saveUserAccountLiveData.observeNonNull(this) {
            showLoading(false)
            // Only OK continues to the post-auth steps; the two QR states clear the QR field so a
            // new code can be entered, and any other state is ignored.
            when (it.createAccountState) {
                // Passes the current Firebase user rather than anything in the emitted value; if
                // no one is signed in, nothing further happens.
                CreateAccountState.OK -> onAuthenticationResponse(auth.currentUser)
                CreateAccountState.QR_USED -> {
                    // qrEditText is looked up in the activity's whole view hierarchy, so it is
                    // found only when the shown fragment contains it.
                    findViewById<TextInputEditText>(R.id.qrEditText).text?.clear()
                    toast(getString(R.string.qr_already_used))
                }
                CreateAccountState.QR_NOT_FOUND -> {
                    findViewById<TextInputEditText>(R.id.qrEditText).text?.clear()
                    toast(getString(R.string.api_signup_invalid_qr))
                }
                CreateAccountState.CREATE_ACCOUNT_FAILURE ->
                    toast(getString(R.string.account_connect_failed, it.message), Toast.LENGTH_SHORT)
                else -> {
                }
            }

        }
    }

    private fun observeChatCreatedLiveData() {
        // The emitted Boolean is forwarded to navigation as the beta-user flag.
        loginViewModel.chatCreatedLiveData.observeNonNull(this) {

            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0L).build()
            remoteConfig.setConfigSettingsAsync(configSettings)
            // Supplies values for keys the fetched config does not contain.
            remoteConfig.setDefaultsAsync(R.xml.main)
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (BuildConfig.FLAVOR == FLAVOR_TGS) {
                        // Example: with the tgsUnion flavor, a successful fetch and
                        // requires_subscription equal to 1, the subscription check runs; if the
                        // fetch fails or the value is 0, MainActivity opens directly.
                        if (task.isSuccessful && remoteConfig.getLong(REQUIRES_SUBSCRIPTION) == 1L) {
                            handleIncomingIntent(intent, it)
                        } else {
                            navigateToMainScreen(intent, it)
                        }
                    } else {
                        navigateToMainScreen(intent, it)
                    }
                }
        }
    }

    internal fun handleIncomingIntent(
        intent: Intent,
        isBetaUser: Boolean,
    ) {
        // Identifies the Purchases user by the Firebase uid and inspects the returned customer
        // info in the callback.
        Purchases.sharedInstance.identifyWith(auth.currentUser?.uid.toString()) {
            val subscriptionStatus = it.entitlements[ENTITLEMENT_ID]

            // An active entitlement goes to MainActivity; a missing or inactive one opens
            // PremiumActivity with all extras of the incoming intent copied, so channel or
            // deep-link data is kept, and then this activity finishes.
            if (subscriptionStatus?.isActive == true) navigateToMainScreen(intent, isBetaUser) else {
                val premiumActivity = Intent(this, PremiumActivity::class.java).putExtras(intent)
                startActivity(premiumActivity)
                showLoading(false)
                finish()
            }
        }

    }

    /**
     * Builds the MainActivity intent, starts it, hides the overlay and finishes this activity,
     * returning the intent it started.
     */
    internal fun navigateToMainScreen(intent: Intent,
        isBetaUser: Boolean): Intent {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtra(EXTRA_IS_BETA_USER, isBetaUser)
        // A C_SID extra takes precedence: when it is present, the deep-link extra is never copied,
        // even if the channel id is null or empty.
        if (intent.hasExtra("C_SID")) {
            val channelSid = intent.getStringExtra("C_SID")

            if (channelSid.isNotNullNorEmpty()) {
                mainIntent.putExtra("C_SID", channelSid)
            }
        } else {
            val deepLinkKeys = intent.getSerializableExtra("DEEP_LINK_EXTRA")

            (deepLinkKeys as? DeepLinkHandler.DeepLinkKeys)?.let {
                mainIntent.putExtra("DEEP_LINK_EXTRA", it)
            }
        }

        startActivity(mainIntent)
        showLoading(false)
        finish()
        return mainIntent
    }

    private fun isNetworkAvailable(): Boolean {
        // No active network, or one that is not connected, counts as offline.
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

}
