/*
 * Checks GsonUtils's parsing of chat channel attributes, search hits and message attributes,
 * including their null and empty fallbacks.
 */
package com.briverix.theglorioussons.util

import com.briverix.theglorioussons.util.data.GsonUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GsonUtilsTest {

    private val gsonUtils = GsonUtils()

    @Test
    fun channelAttributesLeaveOutTheCurrentUserAndHandTheWholeMapOn() {
        val json = JSONObject(mapOf("me" to "Me", "you" to "You", "them" to "Them"))
        var seen: Map<String, String>? = null
        // The returned keys leave out the given user "me", while the callback still receives all 3
        // entries.
        val others = gsonUtils.getChannelAttributes(json, "me") { seen = it }
        assertEquals(setOf("you", "them"), others.toSet())
        assertEquals(3, seen!!.size)
        // Null attributes yield an empty result.
        assertTrue(gsonUtils.getChannelAttributes(null, "me") {}.isEmpty())
    }

    @Test
    fun searchHitsAndMessageAttributesParseOrFallBack() {
        val hits = gsonUtils.getChatSearchResponse(JSONObject("""{"hits":[{"objectID":"u1","name":"Ann"}]}"""))
        assertEquals(1, hits.size)
        // JSON with no hits array yields an empty list.
        assertTrue(gsonUtils.getChatSearchResponse(JSONObject("{}")).isEmpty())
        assertEquals(null, gsonUtils.getMessageAttributes(null))
    }
}
