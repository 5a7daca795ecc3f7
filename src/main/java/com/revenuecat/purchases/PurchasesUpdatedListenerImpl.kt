/*
 * Receives billing results from BillingWrapper and routes them to the callbacks stored in the
 * owning Purchases state. On success, it chooses product-change or purchase-completion callbacks
 * while holding a lock on owner, then posts the purchases outside the lock. A product change that
 * yields no purchases refreshes purchaser info instead. On failure, it maps the response to a
 * PurchasesError, clears the pending callbacks from state and dispatches the error to each of
 * them.
 */
package com.revenuecat.purchases

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.common.BillingWrapper
import com.revenuecat.purchases.common.PurchaseWrapper
import com.revenuecat.purchases.common.billingResponseToPurchasesError
import com.revenuecat.purchases.common.errorLog
import com.revenuecat.purchases.interfaces.ProductChangeListener

import java.util.Collections

internal class PurchasesUpdatedListenerImpl(
    private val owner: Purchases
) : BillingWrapper.PurchasesUpdatedListener {
    override fun onPurchasesUpdated(purchases: List<PurchaseWrapper>) {
        val productChangeCallback: ProductChangeListener?
        val completionCallbacks: Pair<(PurchaseWrapper, PurchaserInfo) -> Unit, (PurchaseWrapper, PurchasesError) -> Unit>
        val isProductChange: Boolean
        // Callbacks are chosen while holding owner's lock, and the posting or fetching then runs
        // outside it.
        synchronized(owner) {
            isProductChange = owner.state.productChangeCallback != null
            if (isProductChange) {
                productChangeCallback = owner.getAndClearProductChangeCallback()
                completionCallbacks = owner.getProductChangeCompletedCallbacks(productChangeCallback)
            } else {
                productChangeCallback = null
                completionCallbacks = owner.getPurchaseCompletedCallbacks()
            }
        }

        // A product change that yields no purchases only needs fresh purchaser info
        if (isProductChange && purchases.isEmpty()) {
            // The cache is invalidated first so the fetch returns current info; the listener
            // receives a null purchase.
            owner.invalidatePurchaserInfoCache()
            owner.getPurchaserInfoWith { purchaserInfo ->
                productChangeCallback?.onCompleted(null, purchaserInfo)
            }
        } else {
            owner.postPurchases(
                    purchases,
                    owner.allowSharingPlayStoreAccount,
                    owner.finishTransactions,
                    owner.appUserID,
                    completionCallbacks.first,
                    completionCallbacks.second
            )
        }
    }

    override fun onPurchasesFailedToUpdate(
        purchases: List<Purchase>?,
        responseCode: Int,
        message: String
    ) {
        val error = billingResponseToPurchasesError(responseCode, message)
        errorLog(error)
        synchronized(owner) {
            val productChangeListener = owner.state.productChangeCallback
            if (productChangeListener != null) {
                // State is cleared before dispatch, so the listener is notified with the error and
                // no longer remains pending.
                owner.state = owner.state.copy(productChangeCallback = null)
                owner.dispatch(productChangeListener, error)
            } else {
                val oldPurchaseCallbacks = owner.state.purchaseCallbacks
                // Keeps the old map, empties state, then notifies every old listener with the same
                // error.
                owner.state = owner.state.copy(purchaseCallbacks = Collections.emptyMap())
                for (listener in oldPurchaseCallbacks.values) {
                    owner.dispatch(listener, error)
                }
            }
        }
    }
}
