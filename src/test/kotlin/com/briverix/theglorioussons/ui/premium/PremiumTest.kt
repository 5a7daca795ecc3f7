/*
 * Tests the premium paywall, PremiumActivity, with RevenueCat's shared Purchases instance and
 * Firestore from the test backend. open builds the activity from a given intent and idles, and
 * click does the same after a view click. Entitlements are granted straight on the shared
 * Purchases instance. The tests check which entitlement lets the screen move on to MainActivity,
 * which extras it passes on, that closing signs out, and how store and backend errors reach
 * purchase callers.
 */
package com.briverix.theglorioussons.ui.premium

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.common.BillingWrapper
import com.revenuecat.purchases.common.PurchaseWrapper
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.purchasePackageWith
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumTest {

    @After
    fun tearDown() = stopKoin()

    private fun open(intent: Intent = Intent()): PremiumActivity {
        // Sets the component on the given intent, so extras the caller added stay on it.
        intent.setClassName("com.briverix.theglorioussons", PremiumActivity::class.java.name)
        // Idles after setup so the Firestore and Purchases answers are already on screen.
        return Robolectric.buildActivity(PremiumActivity::class.java, intent).setup().get().also { TestBackend.idle() }
    }

    private fun PremiumActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        TestBackend.idle()
    }

    /**
     * The default is the entitlement that lets the paywall move on; the restore test shows that
     * granting "app_access" alone does not.
     */
    private fun grant(entitlement: String = "app_acccess") =
        Purchases.sharedInstance.grantEntitlementForTest(Purchases.sharedInstance.appUserID, entitlement)

    @Test
    fun paywallShowsSectionsWithTheirRewards() {
        // No premium document yet (only this test writes one): nothing is shown.
        assertEquals(0, open().findViewById<LinearLayout>(R.id.sectionContainer).childCount)
        // A document without rewards, and a reward without text, are left out.
        FirebaseFirestore.getInstance().collection("premium").document("p0").set(mapOf(
            "sections" to listOf("Draft")), SetOptions.merge())
        // Rewards go to sections by index: 0 to Perks, 1 to Extras; the reward without text is
        // dropped, which leaves Extras with only Stickers.
        FirebaseFirestore.getInstance().collection("premium").document("p1").set(mapOf(
            "sections" to listOf("Perks", "Extras"),
            "rewards" to listOf(
                hashMapOf("section" to 1L),
                hashMapOf("section" to 1L, "text" to "Stickers"),
                hashMapOf("section" to 0L, "text" to "Early tickets"),
                hashMapOf("section" to 0L, "text" to "Meet and greet"))), SetOptions.merge())
        val sections = open().findViewById<LinearLayout>(R.id.sectionContainer)

        // Only p1's two sections; p0 has no rewards and adds none.
        assertEquals(2, sections.childCount)
        // Reads a section's subtitle followed by its reward texts, in order.
        fun texts(section: Int): List<String> {
            val view = sections.getChildAt(section)
            val rewards = view.findViewById<LinearLayout>(R.id.rewardContainer)
            return listOf(view.findViewById<TextView>(R.id.subtitle).text.toString()) + (0 until rewards.childCount)
                .map { rewards.getChildAt(it).findViewById<TextView>(R.id.rewardDescription).text.toString() }
        }
        // Within a section the rewards keep their order in the document.
        assertEquals(listOf("Perks", "Early tickets", "Meet and greet"), texts(0))
        assertEquals(listOf("Extras", "Stickers"), texts(1))
    }

    @Test
    fun joinFailsUnpaidAndAGrantedEntitlementOpensMain() {
        // The NEWS deep link given to the paywall must reach main once access comes.
        val premium = open(Intent().putExtra("DEEP_LINK_EXTRA", DeepLinkHandler.DeepLinkKeys.NEWS))
        premium.click(R.id.joinPremiumButton)
        // The store cannot complete the purchase, so the callback is removed once the error comes
        // back; nothing starts and the paywall stays open.
        TestBackend.awaitIdle { Purchases.sharedInstance.state.purchaseCallbacks.isEmpty() }
        assertTrue(Purchases.sharedInstance.state.purchaseCallbacks.isEmpty())
        assertNull(shadowOf(premium).nextStartedActivity)
        assertFalse(premium.isFinishing)

        // Granting the entitlement while the paywall is open is enough to start main; no click
        // follows.
        grant()
        TestBackend.idle()
        val main = shadowOf(premium).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(DeepLinkHandler.DeepLinkKeys.NEWS, main.getSerializableExtra("DEEP_LINK_EXTRA"))
        assertTrue(premium.isFinishing)
    }

    @Test
    fun restoreLeavesOnlyWithTheAppEntitlement() {
        // C_SID is passed on to main; the deep link is not.
        val premium = open(Intent().putExtra("C_SID", "CH-1").putExtra("DEEP_LINK_EXTRA", DeepLinkHandler.DeepLinkKeys.LIVE))
        // Restore with no entitlement, then with "app_access" only, keeps the paywall open.
        premium.click(R.id.restorePurchase)
        assertNull(shadowOf(premium).nextStartedActivity)
        grant("app_access")
        premium.click(R.id.restorePurchase)
        assertNull(shadowOf(premium).nextStartedActivity)
        assertFalse(premium.isFinishing)

        // With the default entitlement, restore starts main.
        grant()
        premium.click(R.id.restorePurchase)
        val main = shadowOf(premium).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("CH-1", main.getStringExtra("C_SID"))
        assertFalse(main.hasExtra("DEEP_LINK_EXTRA"))
    }

    @Test
    fun termsOpenInTheBrowser() {
        val premium = open()
        premium.click(R.id.termsConditions)
        val browser = shadowOf(premium).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://studio.example/legal"), browser.data)
    }

    @Test
    fun closingThePaywallLogsOut() {
        // A signed-in user, so the close can be seen to sign out.
        TestBackend.signUp("zoe@fans.test", "zoe")
        val premium = open()
        premium.click(R.id.closeButton)
        assertNull(FirebaseAuth.getInstance().currentUser)
        val login = shadowOf(premium).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags equal FLAG_ACTIVITY_CLEAR_TOP alone, with no other flag added.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.flags)
        assertTrue(premium.isFinishing)
    }

    @Test
    fun billingResultsReachThePurchaseCaller() {
        val premium = open()
        val errors = mutableListOf<PurchasesError>()

        // The store is unavailable here: its error reaches the caller.
        Purchases.sharedInstance.purchasePackageWith(premium, Package("\$rc_monthly", "premium_monthly"),
            onError = { error, _ -> errors.add(error) }, onSuccess = { _, _ -> })
        // Errors are collected in a list, so a second report would make single() fail.
        TestBackend.awaitIdle { errors.isNotEmpty() }
        // The billing connection is unavailable, which callers see as StoreProblemError.
        assertEquals(PurchasesErrorCode.StoreProblemError, errors.single().code)

        // A purchase the store completes goes to the backend, which cannot verify it: the caller gets that error.
        errors.clear()
        var bought = false
        // Puts a listener for premium_monthly into state by hand, since the store cannot start a
        // real purchase here; callbacks are keyed by product id.
        Purchases.sharedInstance.state = Purchases.sharedInstance.state.copy(purchaseCallbacks = mapOf(
            "premium_monthly" to object : MakePurchaseListener {
                override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) { bought = true }
                override fun onError(error: PurchasesError, userCancelled: Boolean) { errors.add(error) }
            }))
        // billing is not public on Purchases, so reflection reaches the BillingWrapper to feed it
        // a purchase update.
        val billing = Purchases::class.java.getDeclaredField("billing").apply { isAccessible = true }
            .get(Purchases.sharedInstance) as BillingWrapper
        // A purchase update for premium_monthly, in the shape Play sends after a purchase.
        billing.purchasesUpdatedListener!!.onPurchasesUpdated(listOf(PurchaseWrapper(Purchase(
            """{"orderId":"GPA.1","productId":"premium_monthly","purchaseToken":"t1","purchaseState":1}""", "sig"))))
        TestBackend.idle()
        // The backend cannot verify the receipt, so onCompleted never runs, the listener gets
        // InvalidReceiptError once and the callback is then removed from state.
        assertFalse(bought)
        assertEquals(PurchasesErrorCode.InvalidReceiptError, errors.single().code)
        assertTrue(Purchases.sharedInstance.state.purchaseCallbacks.isEmpty())
    }
}
