/*
 * Account-creation result: a required state and an optional message, null by default.
 */
package com.briverix.theglorioussons.data.remote.response

data class CreateAccountResponse(
    val createAccountState: CreateAccountState,
    val message: String? = null
)
