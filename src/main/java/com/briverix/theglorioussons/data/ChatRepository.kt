/*
 * Fetches a chat access token for an identity through a suspend token-service call, sending a
 * fresh random UUID with each request.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.remote.service.TwilioAccessTokenService

import java.util.UUID

class ChatRepository(private val tokenService: TwilioAccessTokenService) {

    suspend fun fetchChatAccessToken(identity: String): String? {
        val response = tokenService.fetchChatAccessToken(
            UUID.randomUUID().toString(),
            identity,
            "tgs-android",
            "tgs")

        // Non-success responses give null.
        if (response.isSuccessful) {
            return response.body()?.token
        }
        return null
    }
}
