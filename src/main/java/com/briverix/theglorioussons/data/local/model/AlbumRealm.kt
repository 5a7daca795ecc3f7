/*
 * Realm-persisted album record keyed by a unique string id. Only isActive is non-null, defaulting
 * to false. The no-argument constructor exists for Realm, and the second one fills every field at
 * once.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class AlbumRealm: RealmObject {

    @PrimaryKey
    var id: String? = null
    var title: String? = null
    var subtitle: String? = null
    var order: Long? = null
    var image: String? = null
    var isActive: Boolean = false

    /**
     * Realm needs a public no-argument constructor to create instances when reading stored rows.
     */
    constructor()

    constructor(
        id: String,
        title: String? = null,
        subtitle: String? = null,
        order: Long? = null,
        image: String? = null,
        isActive: Boolean = false
    ) {
        this.id = id
        this.title = title
        this.subtitle = subtitle
        this.order = order
        this.image = image
        this.isActive = isActive
    }

}
