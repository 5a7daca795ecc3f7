/*
 * Wires up the chat dependencies. provideRetrofit builds a Gson-converting Retrofit aimed at the
 * chat token base URL, and provideTwilioAccessTokenService turns it into a service. chatModule
 * registers Koin singletons: the chat client needs the repository, the repository needs the token
 * service, and the search utils need the search Client and GsonUtils. Koin resolves each get()
 * from loaded definitions, so Context, GsonUtils and TwilioAccessTokenService must be registered
 * in some loaded module before the first lookup.
 */
package com.briverix.theglorioussons.data.remote.chat

import android.content.Context
import com.algolia.search.saas.Client
import com.briverix.theglorioussons.BuildConfig
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ChatRepository
import com.briverix.theglorioussons.data.remote.service.TwilioAccessTokenService
import com.briverix.theglorioussons.util.chat.search.ChatSearchUtils
import com.briverix.theglorioussons.util.data.GsonUtils
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ChatModule {

    /**
     * Each call builds a new Retrofit instance, and the Gson converter parses response bodies into
     * typed objects.
     */
    fun provideRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.CHAT_TOKEN_BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Retrofit returns a proxy that sends every service call through this instance's base URL and
     * converter.
     */
    fun provideTwilioAccessTokenService(retrofit: Retrofit): TwilioAccessTokenService =
        retrofit.create(TwilioAccessTokenService::class.java)

    /**
     * The chat graph: one chat client for the process, its token repository, and the fan search.
     */
    val chatModule = module {
        // Koin creates single definitions lazily on first request, so this line can come before
        // the ChatRepository it depends on.
        single { BlackBoxChatClient(get<Context>(), get<ChatRepository>()) }
        single { ChatRepository(get<TwilioAccessTokenService>()) }
        single { ChatSearchUtils(get<Client>(), get<GsonUtils>()) }
        single { Client("ALGOLIA_APP_ID", "ALGOLIA_SEARCH_API_KEY") }
    }
}
