/*
 * Paywall screen that lists premium sections from the view model and sells a monthly subscription
 * through the Purchases SDK. onCreate wires the click handlers and registers this activity as the
 * shared instance's purchaser-info listener. It then asks the view model to load content and
 * observes the content and logout streams. Three routes lead to the main screen: a completed
 * purchase, a restore, or a pushed purchaser-info update. Each route navigates only when the
 * entitlement is active. Closing logs out and returns to login, while navigating onward forwards a
 * session or deep-link extra to MainActivity.
 */
package com.briverix.theglorioussons.ui.premium

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.observeNonNull
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.restorePurchasesWith

class PremiumActivity : BaseViewModelActivity<PremiumViewModel>(
    clazz = PremiumViewModel::class
), UpdatedPurchaserInfoListener {

    companion object {
        /**
         * The backslash stops Kotlin string templating, so the package identifier starts with a
         * literal dollar sign.
         */
        private const val PACKAGE_NAME = "\$rc_monthly"
        /**
         * Key looked up in the entitlements map by the purchase, restore and listener paths alike.
         */
        private const val ENTITLEMENT_ID = "app_acccess"
        private const val TERMS_CONDITIONS = "https://studio.example/legal"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        setClickListeners()
        // Set before loading starts, so purchaser-info changes arriving while this screen is open
        // reach onReceived.
        Purchases.sharedInstance.updatedPurchaserInfoListener = this
        viewModel.onInit()
        observePremiumLiveData()
        observeLogoutLiveData()
    }

    private fun observeLogoutLiveData() {
        viewModel.logoutLiveData.observeNonNull(this) {
            val intent = Intent(this, LoginActivity::class.java)
            // With CLEAR_TOP, if LoginActivity is already in the task, the activities above it are
            // removed, and finish() also drops this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

    private fun observePremiumLiveData() {
        viewModel.premiumLiveData.observeNonNull(this) { premiumModel ->
            findViewById<LinearLayout>(R.id.sectionContainer).removeAllViews()
            // Each emission rebuilds the list from scratch after the container is cleared, and a
            // null sections list leaves it empty.
            premiumModel.sections?.forEachIndexed { i, sectionModel ->
                findViewById<LinearLayout>(R.id.sectionContainer)
                    .addView(
                        SectionItemView(this).apply {
                            // Only sections with rewards get their content filled in
                            premiumModel.rewards?.filter {
                                // Rewards are matched by the string form of the section's index,
                                // so a reward with section "0" belongs to the first section.
                                // filter yields a list even when nothing matches, so
                                // setSectionItem then runs with an empty list. Only a null rewards
                                // list skips it.
                                it.section == i.toString()
                            }?.let { rewards ->
                                setSectionItem(
                                    sectionModel,
                                    rewards)
                            }
                        }
                    )
            }
        }
    }

    private fun setClickListeners() {
        setJoinPremiumButtonClickListener()
        setTermsConditionsClickListener()
        setRestorePurchaseClickListener()
        setCloseButtonClickListener()
    }

    private fun setRestorePurchaseClickListener() {
        findViewById<TextView>(R.id.restorePurchase).setOnClickListener {
            Purchases.sharedInstance.restorePurchasesWith(
                onSuccess = {
                    val entitlementInfo = it.entitlements.get(ENTITLEMENT_ID)
                    if (entitlementInfo?.isActive == true) {
                        // A restore that finds no active entitlement leaves the user on this
                        // screen.
                        navigateToMainScreen()
                    }
                }
            )
        }
    }

    private fun setTermsConditionsClickListener() {
        findViewById<TextView>(R.id.termsConditions).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(TERMS_CONDITIONS)
                )
            )
        }
    }

    private fun setJoinPremiumButtonClickListener() {
        findViewById<ExtendedFloatingActionButton>(R.id.joinPremiumButton).setOnClickListener {
            startPurchase()
        }
    }

    private fun setCloseButtonClickListener() {
        findViewById<ImageView>(R.id.closeButton)
            .setOnClickListener {
                viewModel.onCloseButtonClicked()
            }
    }

    private fun startPurchase() {

        // Uses the current offering's monthly package. With no current offering or no such
        // package, no purchase is started.
        Purchases.sharedInstance.getOfferingsWith(
            onError = {

            },
            onReceived = { offerings ->
                offerings.current?.getPackage(PACKAGE_NAME)?.let { packageToPurchase ->
                    Purchases.sharedInstance.purchasePackageWith(
                        this,
                        packageToPurchase,
                        onError = { error, _ ->
                            error.message
                        },
                        onSuccess = { _, purchaserInfo ->
                            val entitlementInfo = purchaserInfo.entitlements[ENTITLEMENT_ID]
                            if (entitlementInfo?.isActive == true) {
                                // The same entitlement check as restore and onReceived, so a
                                // purchase that does not grant it keeps the paywall open.
                                navigateToMainScreen()
                            }
                        }
                    )
                }
            }
        )
    }

    /**
     * Called by the SDK when purchaser info changes. It lets an entitlement that becomes active by
     * any route close the paywall.
     */
    override fun onReceived(purchaserInfo: PurchaserInfo) {
        val entitlementInfo = purchaserInfo.entitlements[ENTITLEMENT_ID]
        if (entitlementInfo?.isActive == true) {
            navigateToMainScreen()
        }
    }

    private fun navigateToMainScreen() =
        Intent(this, MainActivity::class.java).also {
            // A present C_SID extra takes precedence, and the deep-link extra is then not
            // forwarded even if set. An empty or null C_SID forwards nothing.
            if (intent.hasExtra("C_SID")) {
                val sId = intent.getStringExtra("C_SID")
                if (sId.isNotNullNorEmpty()) {
                    it.putExtra("C_SID", sId)
                }
            } else {
                (intent.getSerializableExtra("DEEP_LINK_EXTRA") as? DeepLinkHandler.DeepLinkKeys)?.let { extra ->
                    it.putExtra("DEEP_LINK_EXTRA", extra)
                }
            }
            startActivity(it)
            // Hides the loading overlay before this activity finishes.
            findViewById<View>(R.id.loadingLayout).visibility = View.GONE
            finish()
        }
}
