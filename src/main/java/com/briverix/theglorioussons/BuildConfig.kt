package com.briverix.theglorioussons

/**
 * Build settings. The base URLs can be pointed elsewhere with the system properties
 * `chat.token.base.url` and `video.streaming.base.url` (the tests and the start command point
 * them at the local stand-in server).
 */
object BuildConfig {
    const val FLAVOR = "tgsUnion"

    val CHAT_TOKEN_BASE_URL: String
        get() = System.getProperty("chat.token.base.url", "https://token-service.example")

    val VIDEO_STREAMING_BASE_URL: String
        get() = System.getProperty("video.streaming.base.url", "https://video-streaming.example/")
}
