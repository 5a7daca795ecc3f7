/*
 * Gson target for a search body, whose "hits" array is parsed into UserSearchResponse items.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class ChatSearchResponse(
    @SerializedName("hits")
    var hits: List<UserSearchResponse>
)
