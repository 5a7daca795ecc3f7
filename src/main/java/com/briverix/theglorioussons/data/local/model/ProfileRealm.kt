/*
 * Defines a Realm-persisted user profile keyed by id, holding personal details, flags, Long
 * counters and five lists of related ids. The no-argument constructor sets the five lateinit lists
 * to empty RealmLists. The full constructor first chains to it, then sets every scalar field and
 * replaces each list with a new RealmList filled from the Kotlin list passed in. The companion
 * constants repeat two property names as strings.
 */
package com.briverix.theglorioussons.data.local.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ProfileRealm : RealmObject {
    @PrimaryKey
    var id: String? = null
    var photoPath: String? = null
    var photoUrl: String? = null
    var name: String? = null
    var username: String? = null
    var email: String? = null
    var dateOfBirth: String? = null
    var location: String? = null
    var city: String? = null
    var postalCode: String? = null
    var country: String? = null
    var isAdmin: Boolean? = false
    var nextReward: String? = null
    var nrOfStamps: Long = 0
    var nrOfRewards: Long = 0
    var nrOfConcerts: Long = 0
    var nrOfAlbums: Long = 0
    var nrOfMerchs: Long = 0
    var qrCode: String? = null
    var isNewsChecked: Boolean? = null
    var verified: Boolean = false
    var isPublicProfile: Boolean? = false
    /**
     * These lists are lateinit, but both constructors assign all five, so a profile built through
     * either constructor never hits an uninitialised-property error on them.
     */
    lateinit var rewardIds: RealmList<String>
    lateinit var concertIds: RealmList<String>
    lateinit var albumIds: RealmList<String>
    lateinit var stampIds: RealmList<String>
    lateinit var merchIds: RealmList<MerchMapRealm>
    /**
     * Empty constructor for Realm, which needs a public no-argument constructor; the full
     * constructor also chains to it, so the lists always start out empty.
     */
    constructor() {
        rewardIds = RealmList()
        concertIds = RealmList()
        albumIds = RealmList()
        stampIds = RealmList()
        merchIds = RealmList()
    }

    /**
     * Only id, email, qrCode and isNewsChecked are required; every other field falls back to null,
     * zero, false or an empty list.
     */
    constructor(
        id: String?, 
        email: String?, 
        qrCode: String?, 
        isNewsChecked: Boolean?,
        photoPath: String? = null,
        photoUrl: String? = null,
        name: String? = null,
        username: String? = null,
        location: String? = null,
        city: String? = null,
        postalCode: String? = null,
        country: String? = null,
        dateOfBirth: String? = null,
        nextReward: String? = null,
        nrOfAlbums: Long = 0,
        nrOfConcerts: Long = 0,
        nrOfMerchs: Long = 0,
        nrOfRewards: Long = 0,
        nrOfStamps: Long = 0,
        rewardIds: List<String> = emptyList(),
        concerts: List<String> = emptyList(),
        albums: List<String> = emptyList(),
        stamps: List<String> = emptyList(),
        merch: List<MerchMapRealm> = emptyList(),
        verified: Boolean = false,
        isAdmin: Boolean? = false,
        isPublicProfile: Boolean? = false
    ) : this() {
        this.id = id
        this.email = email
        this.qrCode = qrCode
        this.isNewsChecked = isNewsChecked
        this.photoPath = photoPath
        this.photoUrl = photoUrl
        this.name = name
        this.username = username
        this.location = location
        this.city = city
        this.postalCode = postalCode
        this.country = country
        this.dateOfBirth = dateOfBirth
        this.isAdmin = isAdmin
        this.isPublicProfile = isPublicProfile
        this.nextReward = nextReward
        this.nrOfStamps = nrOfStamps
        this.nrOfRewards = nrOfRewards
        this.nrOfConcerts = nrOfConcerts
        this.nrOfAlbums = nrOfAlbums
        this.nrOfMerchs = nrOfMerchs
        this.verified = verified
        
        // Each input list is copied into a fresh RealmList: rewardIds = listOf("r1", "r2") gives a
        // two-element list, and the default emptyList() gives an empty one. The parameters
        // concerts, albums, stamps and merch feed concertIds, albumIds, stampIds and merchIds.
        val repoRewards = RealmList<String>()
        repoRewards.addAll(rewardIds)
        this.rewardIds = repoRewards
        
        val repoConcerts = RealmList<String>()
        repoConcerts.addAll(concerts)
        this.concertIds = repoConcerts
        
        val repoAlbums = RealmList<String>()
        repoAlbums.addAll(albums)
        this.albumIds = repoAlbums
        
        val repoStamps = RealmList<String>()
        repoStamps.addAll(stamps)
        this.stampIds = repoStamps
        
        val repoMerch = RealmList<MerchMapRealm>()
        repoMerch.addAll(merch)
        this.merchIds = repoMerch
    }

    /**
     * These values must match the property names exactly, so renaming name or isPublicProfile
     * means updating these strings too.
     */
    companion object {
        const val NAME = "name"
        const val PUBLIC_PROFILE = "isPublicProfile"
    }
}
