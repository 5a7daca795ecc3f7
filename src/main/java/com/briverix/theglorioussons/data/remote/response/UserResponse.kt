/*
 * Gson target that reads a single integer "id" field.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class UserResponse(
    @SerializedName("id")
    var id: Int
)
