/*
 * Searches an Algolia index for users by name and passes the matching records to a callback. The
 * query asks for a fixed set of fields and caps the page size, then runs asynchronously. When it
 * completes, the injected GsonUtils turns the JSON reply into response objects, and the entry
 * whose name equals the current user's is dropped before the callback runs.
 */
package com.briverix.theglorioussons.util.chat.search

import com.algolia.search.saas.AlgoliaException
import com.algolia.search.saas.Client
import com.algolia.search.saas.CompletionHandler
import com.algolia.search.saas.Index
import com.algolia.search.saas.Query
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.util.data.GsonUtils
import org.json.JSONObject

class ChatSearchUtils constructor(
        private val client: Client,
        internal val gsonUtils: GsonUtils
) {

    fun search(name: String,
               currentUsername : String,
               searchResultCallback: (List<UserSearchResponse>) -> Unit) {
        val index = client.getIndex("tgs-union-live")
        val query = Query(name)
        query.setAttributesToRetrieve(
                NAME,
                EMAIL,
                USERNAME,
                PHOTO,
                OBJECT_ID,
                VERIFIED
        )
        // Only the first 50 hits are fetched and no further pages are requested, so any matches
        // beyond 50 are never returned.
        query.setHitsPerPage(50)
        index.searchAsync(query, object : CompletionHandler {
            override fun requestCompleted(jsonObject: JSONObject?, error: AlgoliaException?) {
                // When Algolia reports an error, the callback is not invoked at all.
                if (error == null) {
                    val response: MutableList<UserSearchResponse> =
                            gsonUtils.getChatSearchResponse(
                                    jsonObject
                            ).toMutableList()

                    // Leave the current user out of the results
                    var currentUserResponse: UserSearchResponse? = null
                    // The match compares the name field, not the username. If several hits share
                    // that name, only the last one seen is removed.
                    response.forEach {
                        if(it.name == currentUsername) {
                            currentUserResponse = it
                        }
                    }
                    if (currentUserResponse != null) response.remove(currentUserResponse)

                    searchResultCallback.invoke(response.toList())
                }
            }
        })
    }

    /**
     * Attribute keys passed to setAttributesToRetrieve, so only these fields come back in each
     * hit.
     */
    companion object {
        private const val NAME = "name"
        private const val EMAIL = "email"
        private const val USERNAME = "username"
        private const val PHOTO = "photo"
        private const val OBJECT_ID = "objectID"
        private const val VERIFIED = "verified"
    }
}
