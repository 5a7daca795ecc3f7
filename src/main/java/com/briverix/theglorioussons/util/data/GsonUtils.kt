/*
 * Converts between org.json objects and app models with one shared Gson instance, by turning each
 * JSONObject into a string and parsing it again. Every reader returns an empty list or null
 * instead of throwing when its input is null or malformed. The channel reader also drops keys that
 * match the current user.
 */
package com.briverix.theglorioussons.util.data

import com.briverix.theglorioussons.data.local.UserInfo
import com.briverix.theglorioussons.data.remote.response.ChatSearchResponse
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import org.json.JSONException
import org.json.JSONObject

class GsonUtils {

    private val gson = GsonBuilder().create()

    fun getChatSearchResponse(json: JSONObject?): List<UserSearchResponse> {
        if (json == null) return emptyList()

        return try {
            // The result is an empty list for a null parse result, a JSON without a hits field
            // (such as "{}") or a JsonSyntaxException.
            gson.fromJson(json.toString(), ChatSearchResponse::class.java)
                ?.hits ?: emptyList()
        } catch (e: JsonSyntaxException) {
            emptyList()
        }
    }

    fun getMessageAttributes(json: JSONObject?): UserInfo? {
        if (json == null) return null

        return try {
            gson.fromJson(json.toString(), UserInfo::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    fun getChannelAttributes(json: JSONObject?, currentUserId: String,
                             attributes: (HashMap<String, String>) -> Unit): List<String> {
        if (json == null) return emptyList()

        return try {
            val users = arrayListOf<String>()

            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(json.toString(), HashMap::class.java) as HashMap<String, String>?

            if (map != null) {
                // The callback gets the full parsed map, including the current user's entry,
                // before any keys are filtered. It is skipped when Gson yields null.
                attributes.invoke(map)
                map.keys.forEach {
                    // Only keys are collected, so {"42": "a", "77": "b"} with currentUserId "42"
                    // returns ["77"]. The order follows HashMap iteration, not the JSON.
                    users.addAll(handleKey(it, currentUserId))
                }
            }
            users
        } catch (e: JsonSyntaxException) {
            emptyList()
        }
    }

    // Keeps the key unless it refers to the current user.
    private fun handleKey(key: String, currentUserId: String): List<String> {
        val users = arrayListOf<String>()

        // Matching is by substring, so with currentUserId "42" a key "u420" is dropped as well.
        if (!key.contains(currentUserId)) users.add(key)

        return users
    }

    fun getChannelAttributesAsJson(attributes: HashMap<String, String>): JSONObject? {
        return try {
            // A JSONException from parsing Gson's output yields null instead of propagating.
            JSONObject(gson.toJson(attributes))
        }catch (e: JSONException) {
            null
        }
    }
}
