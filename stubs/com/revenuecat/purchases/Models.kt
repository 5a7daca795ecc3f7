// Stand-in for the RevenueCat Purchases SDK: purchaser info, entitlements, offerings and errors as plain data.
package com.revenuecat.purchases

class PurchaserInfo(val entitlements: EntitlementInfos)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo(val identifier: String, val isActive: Boolean)

class Offerings(val current: Offering?)

class Offering(val identifier: String, val availablePackages: List<Package>) {
    fun getPackage(identifier: String): Package? = availablePackages.firstOrNull { it.identifier == identifier }
}

/**
 * A package of an offering; [sku] is the store product it sells.
 */
class Package(val identifier: String, val sku: String)

enum class PurchasesErrorCode {
    PurchaseCancelledError,
    StoreProblemError,
    InvalidReceiptError
}

class PurchasesError(val code: PurchasesErrorCode, val message: String)
