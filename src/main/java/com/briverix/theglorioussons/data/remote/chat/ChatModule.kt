package com.briverix.theglorioussons.data.remote.chat

import com.briverix.theglorioussons.data.remote.service.TwilioAccessTokenService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ChatModule {

    /**
     * Each call builds a new Retrofit; Gson converts JSON bodies into the response classes.
     */
    fun provideRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl("https://token-service.example")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun provideTwilioAccessTokenService(retrofit: Retrofit): TwilioAccessTokenService =
        retrofit.create(TwilioAccessTokenService::class.java)
}
