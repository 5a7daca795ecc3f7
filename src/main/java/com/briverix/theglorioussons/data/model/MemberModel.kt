/*
 * A member with a required id and name; the picture may be null.
 */
package com.briverix.theglorioussons.data.model

data class MemberModel (
    val id: String,
    val name: String,
    val picture: String?
)
