package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class PlaylistItemRealm : RealmObject {
    /**
     * Realm keeps one object per id, so saving an item whose id is already stored clashes with or
     * replaces the existing one.
     */
    @PrimaryKey
    var id: String? = null
    var title: String? = null
    var subtitle: String? = null
    var url: String? = null
    /**
     * Defaults to true, so items from either constructor count as video unless told otherwise.
     */
    var isVideo: Boolean = true
    
    /**
     * Constructor vacío requerido por Realm para crear instancias internas.
     */
    constructor()

    /**
     * Constructor de conveniencia para crear una instancia manualmente.
     */
    constructor(
        id: String?,
        title: String?,
        subtitle: String?,
        url: String?,
        isVideo: Boolean = true
    ) {
        this.id = id
        this.title = title
        this.subtitle = subtitle
        this.url = url
        this.isVideo = isVideo
    }
}
