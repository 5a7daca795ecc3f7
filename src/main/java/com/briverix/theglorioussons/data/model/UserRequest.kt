/*
 * Bundles a username, email and password into one value whose fields stay reassignable after
 * construction.
 */
package com.briverix.theglorioussons.data.model

data class UserRequest(
    var username: String,
    var email: String,
    var password: String
)
