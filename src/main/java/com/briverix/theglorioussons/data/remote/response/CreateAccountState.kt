/*
 * The four possible values of CreateAccountResponse.createAccountState, kept in declaration order.
 */
package com.briverix.theglorioussons.data.remote.response

enum class CreateAccountState {
    OK,
    QR_USED,
    QR_NOT_FOUND,
    CREATE_ACCOUNT_FAILURE
}
