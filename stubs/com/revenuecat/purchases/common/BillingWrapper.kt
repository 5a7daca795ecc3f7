// Stand-in for the RevenueCat Purchases SDK: its bridge to the real Google Play Billing client.
package com.revenuecat.purchases.common

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode

/**
 * Runs store purchases on Google Play Billing and hands every result to [purchasesUpdatedListener].
 */
class BillingWrapper(context: Context) {

    interface PurchasesUpdatedListener {
        fun onPurchasesUpdated(purchases: List<PurchaseWrapper>)
        fun onPurchasesFailedToUpdate(purchases: List<Purchase>?, responseCode: Int, message: String)
    }

    var purchasesUpdatedListener: PurchasesUpdatedListener? = null

    private val billingClient by lazy {
        BillingClient.newBuilder(context)
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    purchasesUpdatedListener?.onPurchasesUpdated(purchases.map { PurchaseWrapper(it) })
                } else {
                    fail(billingResult, purchases)
                }
            }
            .enablePendingPurchases()
            .build()
    }

    /**
     * Looks up [sku] in the store and launches its billing flow; the store's answer arrives at
     * [purchasesUpdatedListener].
     */
    fun makePurchaseAsync(activity: Activity, sku: String) {
        executeWhenConnected {
            // Only the subscription type is queried, so an in-app product id ends as
            // ITEM_UNAVAILABLE, although the RevenueCat SDK also sells products that are not
            // subscriptions.
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(sku))
                .setType(BillingClient.SkuType.SUBS)
                .build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                val skuDetails = skuDetailsList?.firstOrNull()
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    fail(billingResult)
                } else if (skuDetails == null) {
                    purchasesUpdatedListener?.onPurchasesFailedToUpdate(
                        null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product $sku not found")
                } else {
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                    val launchResult = billingClient.launchBillingFlow(activity, flowParams)
                    if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        fail(launchResult)
                    }
                }
            }
        }
    }

    private fun executeWhenConnected(request: () -> Unit) {
        if (billingClient.isReady) {
            request()
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) request() else fail(billingResult)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun fail(billingResult: BillingResult, purchases: List<Purchase>? = null) {
        purchasesUpdatedListener?.onPurchasesFailedToUpdate(
            purchases, billingResult.responseCode, billingResult.debugMessage)
    }
}

/**
 * A store purchase as the purchase flow tracks it, by its first product id.
 */
class PurchaseWrapper(val containedPurchase: Purchase) {
    val sku: String
        get() = containedPurchase.skus[0]
}

fun billingResponseToPurchasesError(responseCode: Int, message: String): PurchasesError {
    val code = if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        PurchasesErrorCode.PurchaseCancelledError
    } else {
        PurchasesErrorCode.StoreProblemError
    }
    return PurchasesError(code, "Store answered $responseCode: $message")
}

fun errorLog(error: PurchasesError) {
    Log.e("Purchases", "${error.code}: ${error.message}")
}
