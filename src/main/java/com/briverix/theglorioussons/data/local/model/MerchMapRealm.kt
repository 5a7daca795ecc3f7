/*
 * Realm record that pairs an id with a non-null count starting at 0. The companion holds the two
 * field names as strings.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class MerchMapRealm: RealmObject {

    @PrimaryKey
    var id: String? = null
    var count: Long = 0L

    constructor()

    constructor(id: String, count: Long = 0) {
        this.id = id
        this.count = count
    }

    companion object {
        /**
         * These strings must match the property names exactly for any name-based field lookup to
         * resolve.
         */
        const val ID = "id"
        const val COUNT = "count"
    }
}
