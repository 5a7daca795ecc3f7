/*
 * Holds a user's username and photo, both of which may be null.
 */
package com.briverix.theglorioussons.data.local

data class UserInfo(
        val username: String?,
        val photo: String?
)
