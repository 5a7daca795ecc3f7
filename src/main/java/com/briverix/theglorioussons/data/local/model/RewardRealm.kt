/*
 * Defines a Realm-persisted reward keyed by id, with text fields, a display order and a required
 * stamp count. The full constructor copies each argument straight into its field, with no checks
 * or defaults.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RewardRealm : RealmObject {
    @PrimaryKey
    var id: String? = null
    var description: String? = null
    var image: String? = null
    /**
     * order and requiredStamps are nullable, so a missing value stays null rather than zero, and
     * code that reads them has to handle null.
     */
    var order: Long? = null
    var requiredStamps: Long? = null
    var title: String? = null
    var content: String? = null
    var type: String? = null
    var unlocked: String? = null
    
    /**
     * Constructor vacío requerido por Realm para crear instancias internas.
     */
    constructor()

    /**
     * Constructor de conveniencia para crear una instancia manualmente.
     */
    constructor(
        id: String?,
        description: String?,
        image: String?,
        order: Long?,
        requiredStamps: Long?,
        title: String?,
        content: String?,
        type: String?,
        unlocked: String?
    ) {
        this.id = id
        this.description = description
        this.image = image
        this.order = order
        this.requiredStamps = requiredStamps
        this.title = title
        this.content = content
        this.type = type
        this.unlocked = unlocked
    }
}
