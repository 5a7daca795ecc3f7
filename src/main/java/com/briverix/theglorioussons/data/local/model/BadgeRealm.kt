/*
 * Realm-persisted badge record keyed by id. It is built like the album model, but its full
 * constructor requires a date.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class BadgeRealm: RealmObject {

    @PrimaryKey
    var id: String? = null
    var date: String? = null
    var name: String? = null
    var photoUrl: String? = null
    var stampUrl: String? = null
    var isActive: Boolean = false

    constructor()

    /**
     * date is non-null here even though the stored field is nullable, so rows built this way
     * always carry a date.
     */
    constructor(
        id: String,
        date: String,
        name: String? = null,
        photoUrl: String? = null,
        stampUrl: String? = null,
        isActive: Boolean = false
    ) {
        this.id = id
        this.date = date
        this.photoUrl = photoUrl
        this.name = name
        this.stampUrl = stampUrl
        this.isActive = isActive
    }

}
