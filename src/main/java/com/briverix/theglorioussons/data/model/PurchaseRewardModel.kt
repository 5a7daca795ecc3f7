/*
 * Names one reward purchase by id, section and name, all required and non-null.
 */
package com.briverix.theglorioussons.data.model

data class PurchaseRewardModel(
    val id: String,
    val section: String,
    val name: String
)
