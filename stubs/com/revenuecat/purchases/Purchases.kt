// Stand-in for the RevenueCat Purchases SDK: a subscription service that answers unpaid. Store
// purchases run on the real Google Play Billing client; only a test may grant an entitlement.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.common.BillingWrapper
import com.revenuecat.purchases.common.PurchaseWrapper
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.interfaces.ProductChangeListener
import com.revenuecat.purchases.interfaces.PurchaseErrorListener
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener
import java.util.UUID

/**
 * The purchase callbacks waiting for a store answer, by product id.
 */
data class PurchasesState(
    val purchaseCallbacks: Map<String, MakePurchaseListener> = emptyMap(),
    val productChangeCallback: ProductChangeListener? = null
)

class Purchases private constructor(context: Context) {

    companion object {
        var debugLogsEnabled = false

        lateinit var sharedInstance: Purchases
            private set

        fun configure(context: Context, apiKey: String): Purchases {
            sharedInstance = Purchases(context.applicationContext)
            if (debugLogsEnabled) Log.d("Purchases", "Configured with key $apiKey")
            return sharedInstance
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val billing = BillingWrapper(context)

    /** The entitlements granted to each app user id. */
    private val grantedEntitlements = HashMap<String, MutableSet<String>>()

    /** The offerings this app's products are sold in. */
    private val offerings = Offerings(Offering("default", listOf(Package("\$rc_monthly", "premium_monthly"))))

    var appUserID: String = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
        private set
    var allowSharingPlayStoreAccount = false
    var finishTransactions = true
    var state = PurchasesState()
    var updatedPurchaserInfoListener: UpdatedPurchaserInfoListener? = null

    init {
        billing.purchasesUpdatedListener = PurchasesUpdatedListenerImpl(this)
    }

    /**
     * For tests only: grants [entitlementId] to [appUserID]. Nothing else grants an entitlement.
     */
    fun grantEntitlementForTest(appUserID: String, entitlementId: String) {
        grantedEntitlements.getOrPut(appUserID) { HashSet() }.add(entitlementId)
        val listener = updatedPurchaserInfoListener
        if (listener != null && appUserID == this.appUserID) {
            val purchaserInfo = purchaserInfo(appUserID)
            mainHandler.post { listener.onReceived(purchaserInfo) }
        }
    }

    /** Purchaser info is read fresh from the granted entitlements, so there is no cache to drop. */
    fun invalidatePurchaserInfoCache() {}

    fun getAndClearProductChangeCallback(): ProductChangeListener? {
        val callback = state.productChangeCallback
        state = state.copy(productChangeCallback = null)
        return callback
    }

    fun getProductChangeCompletedCallbacks(
        productChangeListener: ProductChangeListener?
    ): Pair<(PurchaseWrapper, PurchaserInfo) -> Unit, (PurchaseWrapper, PurchasesError) -> Unit> = Pair(
        { purchase, purchaserInfo ->
            productChangeListener?.let { mainHandler.post { it.onCompleted(purchase.containedPurchase, purchaserInfo) } }
        },
        { _, error -> productChangeListener?.let { dispatch(it, error) } }
    )

    fun getPurchaseCompletedCallbacks(): Pair<(PurchaseWrapper, PurchaserInfo) -> Unit, (PurchaseWrapper, PurchasesError) -> Unit> = Pair(
        { purchase, purchaserInfo ->
            takePurchaseCallback(purchase.sku)?.let {
                mainHandler.post { it.onCompleted(purchase.containedPurchase, purchaserInfo) }
            }
        },
        { purchase, error -> takePurchaseCallback(purchase.sku)?.let { dispatch(it, error) } }
    )

    private fun takePurchaseCallback(sku: String): MakePurchaseListener? = synchronized(this) {
        val callback = state.purchaseCallbacks[sku]
        state = state.copy(purchaseCallbacks = state.purchaseCallbacks - sku)
        callback
    }

    /**
     * Sends store purchases to the backend. The stand-in backend cannot verify a store receipt, so
     * every purchase is refused and grants nothing.
     */
    fun postPurchases(
        purchases: List<PurchaseWrapper>,
        allowSharingPlayStoreAccount: Boolean,
        consumeAllTransactions: Boolean,
        appUserID: String,
        onSuccess: (PurchaseWrapper, PurchaserInfo) -> Unit,
        onError: (PurchaseWrapper, PurchasesError) -> Unit
    ) {
        purchases.forEach {
            onError(it, PurchasesError(PurchasesErrorCode.InvalidReceiptError, "The receipt of ${it.sku} could not be verified"))
        }
    }

    fun dispatch(listener: PurchaseErrorListener, error: PurchasesError) {
        mainHandler.post {
            listener.onError(error, error.code == PurchasesErrorCode.PurchaseCancelledError)
        }
    }

    internal fun purchaserInfo(appUserID: String) = PurchaserInfo(EntitlementInfos(
        grantedEntitlements[appUserID].orEmpty().associateWith { EntitlementInfo(it, isActive = true) }))

    internal fun identify(appUserID: String, onSuccess: (PurchaserInfo) -> Unit) {
        this.appUserID = appUserID
        getPurchaserInfo(onSuccess)
    }

    internal fun getPurchaserInfo(onSuccess: (PurchaserInfo) -> Unit) {
        val purchaserInfo = purchaserInfo(appUserID)
        mainHandler.post { onSuccess(purchaserInfo) }
    }

    internal fun getOfferings(onReceived: (Offerings) -> Unit) {
        mainHandler.post { onReceived(offerings) }
    }

    internal fun purchasePackage(activity: Activity, packageToPurchase: Package, listener: MakePurchaseListener) {
        synchronized(this) {
            state = state.copy(purchaseCallbacks = state.purchaseCallbacks + (packageToPurchase.sku to listener))
        }
        billing.makePurchaseAsync(activity, packageToPurchase.sku)
    }
}

fun Purchases.identifyWith(appUserID: String, onSuccess: (PurchaserInfo) -> Unit) =
    identify(appUserID, onSuccess)

fun Purchases.getPurchaserInfoWith(onSuccess: (PurchaserInfo) -> Unit) = getPurchaserInfo(onSuccess)

/**
 * Restoring finds no purchase the stand-in could verify, so it answers the purchaser info as it stands.
 */
fun Purchases.restorePurchasesWith(onSuccess: (PurchaserInfo) -> Unit) = getPurchaserInfo(onSuccess)

/**
 * The offerings are the stand-in's own, so fetching them never fails and [onError] is not called.
 */
fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onReceived: (Offerings) -> Unit) =
    getOfferings(onReceived)

fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (Purchase, PurchaserInfo) -> Unit
) = purchasePackage(activity, packageToPurchase, object : MakePurchaseListener {
    override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) = onSuccess(purchase, purchaserInfo)
    override fun onError(error: PurchasesError, userCancelled: Boolean) = onError.invoke(error, userCancelled)
})
