/*
 * Realm-persisted concert record keyed by a string id. Date, venue, city, country and notes are
 * all optional, and isActive defaults to false. Realm uses the empty constructor, and the second
 * constructor fills all fields.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ConcertRealm: RealmObject {

    @PrimaryKey
    var id: String? = null
    var date: String? = null
    var venue: String? = null
    var city: String? = null
    var country: String? = null
    var notes: String? = null
    var isActive: Boolean = false


    constructor()

    constructor(
        id: String,
        date: String? = null,
        venue: String? = null,
        city: String? = null,
        country: String? = null,
        notes: String? = null,
        isActive: Boolean = false
    ) {
        this.id = id
        this.date = date
        this.venue = venue
        this.city = city
        this.country = country
        this.notes = notes
        this.isActive = isActive
    }

}
