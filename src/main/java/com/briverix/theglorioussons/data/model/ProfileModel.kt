/*
 * Holds one user's profile: identity, contact and location text, visibility and role flags, and
 * reward, concert, album, stamp and merch counts beside their id lists.
 */
package com.briverix.theglorioussons.data.model

/**
 * Name, username, email, isNewsChecked and postalCode have no defaults, so each constructor call
 * must supply them; counts default to 0 apart from their lists.
 */
data class ProfileModel(
    var name: String?,
    var username: String?,
    var email: String?,
    var qrCode: String? = "",
    val isNewsChecked: Boolean?,
    var id: String? = null,
    var photoPath: String? = null,
    var location: String? = null,
    var city: String? = null,
    var postalCode: String?,
    var country: String? = null,
    var dateOfBirth: String? = null,
    val nextReward: String? = null,
    val nrOfAlbums: Long = 0,
    val nrOfConcerts: Long = 0,
    val nrOfMerchs: Long = 0,
    val nrOfRewards: Long = 0,
    val nrOfStamps: Long = 0,
    val rewardIds: List<String> = emptyList(),
    var concertIds: List<String> = emptyList(),
    var albumIds: List<String> = emptyList(),
    val stampIds: List<String> = emptyList(),
    val merchIds: List<HashMap<String, Any>> = listOf(),
    val verified: Boolean = false,
    val isAdmin: Boolean? = false,
    var isPublicProfile: Boolean? = false,
    var photoUrl: String? = null,
    var isBetaUser: Boolean = false
)
