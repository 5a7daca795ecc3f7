/*
 * Realm-persisted merchandise record keyed by id, with optional image, order and title.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class MerchRealm: RealmObject {

    @PrimaryKey
    var id: String? = null
    var image: String? = null
    var order: Long? = null
    var title: String? = null
    /**
     * Unlike order, count is non-null and starts at 0, both here and in the full constructor's
     * default.
     */
    var count: Long = 0

    constructor()

    constructor(id: String, image: String?, order: Long?, title: String?, count: Long = 0) {
        this.id = id
        this.image = image
        this.order = order
        this.title = title
        this.count = count
    }
}
