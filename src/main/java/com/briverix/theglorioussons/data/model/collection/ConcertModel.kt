/*
 * Describes one concert by venue, date, city, country and notes, all of them nullable; isActive
 * defaults to false.
 */
package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

data class ConcertModel(
    var id: String?,
    var venue: String?,
    var date: String?,
    var city: String?,
    var country: String?,
    var notes: String?,
    var isActive: Boolean = false
) : BaseModel()
