/*
 * Drives LoginActivity under Robolectric against TestBackend: the splash screen's hand-off of deep
 * links, the chooser between sign-in and sign-up, field checks, invite codes, password reset,
 * social login, the work done after sign-in and the subscription gate. Each test starts
 * TestBackend and signs out in setUp, and stopKoin clears the global Koin context after each test.
 * open() stores the activity in the shared field that click, type, errorOf and string all read, so
 * it must run before any of them. Clicks are followed by idle() before assertions, and nextScreen
 * polls until the screen started after sign-in shows up.
 */
package com.briverix.theglorioussons.ui.login

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.TestBackend.idle
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.scanner.QRScannerActivity
import com.briverix.theglorioussons.ui.premium.PremiumActivity
import com.briverix.theglorioussons.ui.splash.SplashActivity
import com.briverix.theglorioussons.util.chat.service.RegistrationIntentService
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.revenuecat.purchases.Purchases
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Assigned by open() and once directly after a recreate; every helper reads it, so using a
     * helper before open() throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        TestBackend.start()
        // Every test begins with no current user. Tests that need the chooser sign out again after
        // TestBackend.signUp, because signUp leaves the new account signed in.
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * setup() takes the activity through create, start and resume. The idle() that follows runs
     * work posted during startup before the caller's first assertion. Each call replaces the
     * shared activity field.
     */
    private fun open(intent: Intent = Intent()): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().also { activity = it; idle() }

    /**
     * Nothing is checked between the click and idle(), so assertions see the state after the
     * click's posted work has run.
     */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * setText fires the field's text watchers at once, with no idle(). This is why
     * usernameEditText can be read straight after typing, as in signUpFieldsAreCheckedOneByOne.
     */
    private fun type(id: Int, text: String) = activity.findViewById<TextView>(id).setText(text)

    /**
     * Returns null when the layout shows no error, so a missing error fails assertEquals against
     * the expected string.
     */
    private fun errorOf(id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    /**
     * Formats the resource with args as getString does. Passing "" for a placeholder yields the
     * fixed text around it, which the login test uses as a prefix.
     */
    private fun string(id: Int, vararg args: Any?) = activity.getString(id, *args)

    /** Waits for the post-sign-in work (token service, chat client) to open the next screen. */
    private fun nextScreen(): Intent {
        // nextStartedActivity consumes each intent it returns. Intents naming
        // RegistrationIntentService are skipped, and the first other one is kept. The lambda's
        // last value, next != null, tells awaitIdle when to stop. If nothing arrives within 5000,
        // next!! throws NullPointerException.
        var next: Intent? = null
        TestBackend.awaitIdle(5000) { shadowOf(activity).nextStartedActivity?.let { started ->
            if (started.component?.className != RegistrationIntentService::class.java.name) next = started }
            next != null }
        return next!!
    }

    /**
     * Taps createAccountButton first, so it must be called on the chooser and not on an open form.
     * code defaults to "", which leaves the invite field empty.
     */
    private fun fillSignUp(name: String, username: String, email: String, password: String, code: String = "") {
        click(R.id.createAccountButton)
        type(R.id.nameEditText, name)
        type(R.id.usernameEditText, username)
        type(R.id.emailEditText, email)
        type(R.id.passwordEditText, password)
        type(R.id.qrEditText, code)
    }

    @Test
    fun splashHandsEachDeepLinkKeyToLogin() {
        // Alternates the extra's key by index: index 0 uses EXTRA_DEEP_LINK_DATA, index 1 uses
        // screen, index 2 the first again. Each value is the key's lower-cased name, which the
        // splash screen must map back to the enum.
        DeepLinkHandler.DeepLinkKeys.values().forEachIndexed { i, key ->
            val extra = if (i % 2 == 0) "EXTRA_DEEP_LINK_DATA" else "screen"
            val splash = Robolectric.buildActivity(SplashActivity::class.java,
                Intent().putExtra(extra, key.name.toLowerCase())).setup().get()
            idle(2)
            // Each splash instance is read through its own shadow, so intents from earlier loop
            // passes do not interfere.
            val next = shadowOf(splash).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            // The key reaches LoginActivity as the enum itself, read back with
            // getSerializableExtra.
            assertEquals(key, next.getSerializableExtra(DeepLinkHandler.DEEP_LINK_EXTRA))
        }
        // A C_SID extra is passed on unchanged under the same key.
        val chat = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("C_SID", "CH1")).setup().get()
        idle(2)
        assertEquals("CH1", shadowOf(chat).nextStartedActivity.getStringExtra("C_SID"))
    }

    @Test
    fun chooserLeadsToEachWayInAndOpensTheLegalLinks() {
        open()
        // Each way in is confirmed by a view only its form shows. Back returns to the chooser
        // before the next button is tried.
        click(R.id.loginButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.forgotPasswordButton).visibility)
        activity.onBackPressed(); idle()
        click(R.id.createAccountButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nameTextInputLayout).visibility)
        activity.onBackPressed(); idle()

        val terms = activity.findViewById<TextView>(R.id.termsAndConditionsTextView)
        // Collects every ClickableSpan over the whole text of the terms view, whatever order the
        // links appear in.
        val links = (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java)
        // Each span is clicked, and the ACTION_VIEW intent it starts gives its URI. Comparing as
        // sets makes the check independent of span order.
        val opened = links.map { link ->
            link.onClick(terms)
            shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString }
        }
        assertEquals(setOf(string(R.string.privacy_policy_link), string(R.string.terms_of_use_link)), opened.toSet())

        // Rebuilt by the system (rotation, process restore), the chooser still leads to the form.
        activity = Robolectric.buildActivity(LoginActivity::class.java, Intent()).setup().recreate().get().also { idle() }
        // The recreated instance is now in activity, so click() acts on it.
        click(R.id.loginButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.forgotPasswordButton).visibility)
    }

    @Test
    fun logInWithEmailAndPasswordReachesTheSubscriptionGate() {
        // The account must exist before the login form is used. The sign-out keeps the activity
        // from moving on by itself, as it does in
        // signInStoresTheStreamingKeyRegistersThePushTokenAndConnectsChat.
        TestBackend.signUp("login@fans.test", "loginfan")
        FirebaseAuth.getInstance().signOut()
        open()
        click(R.id.loginButton)
        type(R.id.emailEditText, "login@fans.test")
        type(R.id.passwordEditText, "wrong-one")
        click(R.id.actionButton)
        // Only the start of the toast is compared. The format with "" gives the fixed text before
        // the placeholder, and whatever text fills the placeholder is ignored.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.account_connect_failed, "")))

        type(R.id.passwordEditText, "secret1")
        click(R.id.actionButton)
        // No entitlement is granted here, so a successful sign-in ends at PremiumActivity.
        assertEquals(PremiumActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun createAccountStoresTheProfileInFirestoreAndRealm() {
        // Seeds an unused invite code before sign-up. merge keeps any other fields of an existing
        // document.
        FirebaseFirestore.getInstance().collection("qrCodes").document("INVITE-7").set(mapOf("used" to false), SetOptions.merge())
        open()
        fillSignUp("New Fan", "newfan", "new@fans.test", "secret1", "INVITE-7")
        click(R.id.actionButton)
        // Waits for the follow-up work of sign-up; the started intent itself is not checked.
        nextScreen()

        val uid = FirebaseAuth.getInstance().uid!!
        var stored: Map<String, Any?>? = null
        // The Firestore read completes asynchronously. stored stays null until the listener runs
        // during idle(), and without it the !! below would throw.
        FirebaseFirestore.getInstance().collection("profiles").document(uid).get().addOnSuccessListener { stored = it.data }
        idle()
        assertEquals("newfan", stored!!["username"])
        assertEquals("INVITE-7", stored!!["qrCode"])
        // The Realm copy is read with findFirst, which the name check relies on being the new
        // profile.
        assertEquals("New Fan", Realm.getDefaultInstance().where(ProfileRealm::class.java).findFirst()!!.name)
    }

    @Test
    fun signUpFieldsAreCheckedOneByOne() {
        TestBackend.signUp("taken@fans.test", "takenname")
        FirebaseAuth.getInstance().signOut()
        open()
        // A name of one space counts as missing. The name error appears even though every other
        // field is filled.
        fillSignUp(" ", "someone", "a@fans.test", "secret1")
        click(R.id.actionButton)
        assertEquals(string(R.string.name_required), errorOf(R.id.nameTextInputLayout))

        // An empty address, one with a plus sign and a malformed one all get email_empty_error.
        // The name is retyped on each pass, and the first argument of assertEquals names the
        // failing address.
        listOf("", "a+b@fans.test", "not-an-email").forEach {
            type(R.id.nameEditText, "Fan")
            type(R.id.emailEditText, it)
            click(R.id.actionButton)
            assertEquals(it, string(R.string.email_empty_error), errorOf(R.id.emailTextInputLayout))
        }
        type(R.id.emailEditText, "fan@fans.test")
        type(R.id.usernameEditText, "")
        click(R.id.actionButton)
        assertEquals(string(R.string.username_required), errorOf(R.id.usernameTextInputLayout))
        // takenname belongs to the account made at the start, so it is refused as already taken.
        type(R.id.usernameEditText, "takenname")
        click(R.id.actionButton)
        assertEquals(string(R.string.username_already_exits), errorOf(R.id.usernameTextInputLayout))
        type(R.id.usernameEditText, "fresh name")
        // The space in "fresh name" is removed as it is typed, leaving freshname in the field.
        assertEquals("freshname", activity.findViewById<TextView>(R.id.usernameEditText).text.toString())
        type(R.id.passwordEditText, "")
        click(R.id.actionButton)
        // With every other field valid, the empty password is the error that is reported.
        assertEquals(string(R.string.password_empty_error), errorOf(R.id.passwordTextInputLayout))
    }

    @Test
    fun usedAndUnknownInviteCodesAreRefusedAndCleared() {
        // A code whose used field is true is refused with qr_already_used.
        FirebaseFirestore.getInstance().collection("qrCodes").document("SPENT").set(mapOf("used" to true), SetOptions.merge())
        open()
        fillSignUp("Fan", "codefan", "code@fans.test", "secret1", "SPENT")
        click(R.id.actionButton)
        assertEquals(string(R.string.qr_already_used), ShadowToast.getTextOfLatestToast())
        // The refused code is cleared from the field.
        assertEquals("", activity.findViewById<TextView>(R.id.qrEditText).text.toString())

        type(R.id.qrEditText, "NO-SUCH-CODE")
        click(R.id.actionButton)
        // A code with no document gets api_signup_invalid_qr, and no account is created.
        assertEquals(string(R.string.api_signup_invalid_qr), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun scannedInviteCodeFillsTheField() {
        open()
        click(R.id.createAccountButton)
        click(R.id.qrScanImageView)
        // The scan icon starts QRScannerActivity for a result.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QRScannerActivity::class.java.name, scan.intent.component!!.className)
        // receiveResult delivers RESULT_OK with QR_SCANNER_RESULT to the activity, as the scanner
        // would when it finishes.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("QR_SCANNER_RESULT", "SCANNED-1"))
        idle()
        assertEquals("SCANNED-1", activity.findViewById<TextView>(R.id.qrEditText).text.toString())
    }

    @Test
    fun forgotPasswordNeedsAnEmailAndConfirmsAKnownOne() {
        TestBackend.signUp("forgot@fans.test", "forgetful")
        FirebaseAuth.getInstance().signOut()
        open()
        click(R.id.loginButton)
        click(R.id.forgotPasswordButton)
        // A whitespace-only address is treated as empty.
        type(R.id.emailEditText, "  ")
        click(R.id.resetButton)
        assertEquals(string(R.string.email_empty_error), errorOf(R.id.emailTextInputLayout))
        type(R.id.emailEditText, "forgot@fans.test")
        click(R.id.resetButton)
        // A known address gets the confirmation toast.
        assertEquals(string(R.string.account_forgot_confirmation), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun facebookLoginCreatesTheProfileOnceAndFindsItLater() {
        // Opens the chooser, taps the social login button, waits for the next screen and returns
        // the signed-in uid.
        fun facebookLogin(): String {
            open()
            click(R.id.facebookLoginButton)
            nextScreen()
            return FirebaseAuth.getInstance().uid!!
        }
        val uid = facebookLogin()
        // Reads the username field of the profile document. Like the read above, the value is only
        // set after idle().
        fun username(): Any? {
            var name: Any? = null
            FirebaseFirestore.getInstance().collection("profiles").document(uid).get().addOnSuccessListener { name = it["username"] }
            idle()
            return name
        }
        val generated = username()
        // The generated username must not be blank; the value is the failure message.
        assertTrue(generated.toString(), generated.toString().isNotBlank())

        FirebaseAuth.getInstance().signOut()
        // Signing in again gives the same uid and leaves the stored username unchanged, so the
        // profile is made only on the first login.
        assertEquals(uid, facebookLogin())
        assertEquals(generated, username())
        val fromName = KoinContextHandler.get().get<ProfileRepository>().generateUsername("Jo Fan")
        // A name of "Jo Fan" becomes lower-cased words joined by dots plus three lower-case
        // letters or digits, for example jo.fan.x7k.
        assertTrue(fromName, fromName.matches(Regex("jo\\.fan\\.[a-z0-9]{3}")))
    }

    @Test
    fun signInStoresTheStreamingKeyRegistersThePushTokenAndConnectsChat() {
        TestBackend.signUp("boot@fans.test", "bootfan")
        // signUp leaves the user signed in, so LoginActivity moves on with no input.
        open()
        nextScreen()
        val user = TikiUserPref(RuntimeEnvironment.getApplication()).getTikiUser()
        assertNotNull(user?.authKey)
        // The push token service is read from the application's started services, not from the
        // activity's started activities.
        assertEquals(RegistrationIntentService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        // The chat client held by Koin's BlackBoxChatClient must be set once sign-in finishes.
        assertNotNull(KoinContextHandler.get().get<BlackBoxChatClient>().chatClient)
    }

    @Test
    fun subscriptionGateLetsOnlyEntitledUsersOrAnOffSwitchThrough() {
        val uid = TestBackend.signUp("gate@fans.test", "gatefan")
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // With requires_subscription at 0, sign-in goes straight to MainActivity.
        remoteConfig.setServerValue("requires_subscription", "0")
        assertEquals(MainActivity::class.java.name, open().let { nextScreen() }.component!!.className)

        remoteConfig.setServerValue("requires_subscription", "1")
        // At 1, with no entitlement, the gate opens PremiumActivity and finishes the login screen.
        // Each open() replaces activity, so isFinishing is checked on the second instance.
        assertEquals(PremiumActivity::class.java.name, open().let { nextScreen() }.component!!.className)
        assertTrue(activity.isFinishing)

        // Granting app_acccess to this uid lets the gate through even though the subscription is
        // still required.
        Purchases.sharedInstance.grantEntitlementForTest(uid, "app_acccess")
        val main = open(Intent().putExtra("DEEP_LINK_EXTRA", DeepLinkHandler.DeepLinkKeys.NEWS)).let { nextScreen() }
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // A deep-link key given to LoginActivity is carried on to MainActivity under the same
        // extra.
        assertEquals(DeepLinkHandler.DeepLinkKeys.NEWS, main.getSerializableExtra("DEEP_LINK_EXTRA"))
    }
}
