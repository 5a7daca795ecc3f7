/*
 * Describes one album entry. isActive and isPlaceholder default to false and placeholderImageId
 * defaults to -1, so callers need to supply only the five nullable fields.
 */
package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

data class AlbumModel(
    var id: String?,
    var title: String?,
    var subtitle: String?,
    var order: Long?,
    var image: String?,
    var isActive: Boolean = false,
    var isPlaceholder: Boolean = false,
    var placeholderImageId: Int = -1
) : BaseModel()
