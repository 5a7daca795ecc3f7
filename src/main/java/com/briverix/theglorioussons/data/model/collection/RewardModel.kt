/*
 * Holds one reward's text, image, ordering and stamp requirement; status stays UNAVAILABLE unless
 * a caller passes or sets another value.
 */
package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

data class RewardModel(
        var id: String?,
        var description: String?,
        var image: String?,
        var order: Long?,
        var requiredStamps: Long?,
        var title: String?,
        var content: String?,
        var type: String?,
        var unlocked: String?,
        var status: RewardStatus = RewardStatus.UNAVAILABLE
) : BaseModel()
