/*
 * Hands the premium list fetched by the Firebase premium manager straight to the caller's
 * callback, unchanged, so a null list arrives as null.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.PremiumModel
import com.briverix.theglorioussons.data.remote.FirebasePremiumManager

class PremiumRepository(private val firebaseManager: FirebasePremiumManager) {

    fun fetchPremium(onResult: (List<PremiumModel>?) -> Unit) {
        firebaseManager.fetchPremium { premium ->
            onResult(premium)
        }
    }
}
