/*
 * Holds one search result row. userSelected is var so the adapter can update it in place.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

data class SearchUserModel (
    val name: String?,
    val email: String?,
    val username: String?,
    val photo: String?,
    val objectId: String,
    val verified: Boolean,
    var userSelected: Boolean
)
