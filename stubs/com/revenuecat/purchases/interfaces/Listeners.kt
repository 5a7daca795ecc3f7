// Stand-in for the RevenueCat Purchases SDK: the listener interfaces that purchases report to.
package com.revenuecat.purchases.interfaces

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError

interface PurchaseErrorListener {
    fun onError(error: PurchasesError, userCancelled: Boolean)
}

interface MakePurchaseListener : PurchaseErrorListener {
    fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo)
}

interface ProductChangeListener : PurchaseErrorListener {
    fun onCompleted(purchase: Purchase?, purchaserInfo: PurchaserInfo)
}

interface UpdatedPurchaserInfoListener {
    fun onReceived(purchaserInfo: PurchaserInfo)
}
