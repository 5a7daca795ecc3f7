/*
 * Holds one merch item's id, image, order and title, plus a count that starts at zero.
 */
package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

data class MerchModel(
        var id: String?,
        var image: String?,
        var order: Long?,
        var title: String?,
        var count: Long = 0) : BaseModel()
