/*
 * Describes one badge. All five text fields are nullable, and isActive defaults to false when it
 * is not passed.
 */
package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

data class BadgeModel(
    var id: String?,
    var name: String?,
    var date: String?,
    var photo: String?,
    var stamp: String?,
    var isActive: Boolean = false
) : BaseModel()
