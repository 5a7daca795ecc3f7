/*
 * Gson target for a token body, read from its "token" field.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class ChatTokenResponse(
    @SerializedName("token")
    val token: String
)
