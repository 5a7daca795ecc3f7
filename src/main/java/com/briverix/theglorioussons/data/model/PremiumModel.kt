/*
 * A premium record with a required id; sections are fixed, rewards can be replaced, and both may
 * be null.
 */
package com.briverix.theglorioussons.data.model

import androidx.annotation.Keep

@Keep
data class PremiumModel(
    val id: String,
    val sections: List<SectionModel>?,
    var rewards: List<PurchaseRewardModel>?,
)
