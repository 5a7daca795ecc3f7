/*
 * Retrofit interface that posts query parameters to the chat-token path and returns the raw
 * Response wrapping ChatTokenResponse.
 */
package com.briverix.theglorioussons.data.remote.service

import com.briverix.theglorioussons.data.remote.response.ChatTokenResponse

import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query

private const val ACCESS_TOKEN = "/chat-token"

interface TwilioAccessTokenService {

    /**
     * Retrofit omits a null query value, so device may be left out while identity, env and app are
     * always sent.
     */
    @POST(ACCESS_TOKEN)
    suspend fun fetchChatAccessToken(
        @Query("device") device: String?,
        @Query("identity") username: String,
        @Query("env") env: String,
        @Query("app") app: String
    ): Response<ChatTokenResponse>
}
