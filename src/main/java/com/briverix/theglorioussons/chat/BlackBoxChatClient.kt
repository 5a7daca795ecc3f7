/*
 * Manages one Twilio ChatClient for the app: it gets an access token from the repository, creates
 * or refreshes the client, registers the FCM push token and looks up channels.
 * createDefaultChannel stores the user names, handler and callback, then getAccessToken fetches a
 * token; handleAccessTokenResponse either creates the client, with this object as the creation
 * listener, or updates the existing client's token. onSuccess stores the client, sets the friendly
 * name and registers any FCM token that arrived earlier. Progress is posted to
 * CreateClientCallback through the stored handler, so no notification is delivered until
 * createDefaultChannel has run.
 */
package com.briverix.theglorioussons.chat

import android.content.Context
import android.os.Handler
import android.util.Log

import com.briverix.theglorioussons.data.ChatRepository
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Channels
import com.twilio.chat.ChatClient
import com.twilio.chat.ErrorInfo
import com.twilio.chat.internal.HandlerUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extending CallbackListener lets ChatClient.create report its result to onSuccess or onError
 * below.
 */
class BlackBoxChatClient(private val context: Context, private val chatRepository: ChatRepository) :
    CallbackListener<ChatClient>() {

    interface CreateClientCallback {

        fun onChatClientCreationStarted()

        fun onChatClientCreationFinished()

        fun onChatClientCreationFailure(errorMessage: String)

        fun onShutdown()
    }

    /**
     * Set in onSuccess and cleared by shutdown or onError; null means no client exists yet, so the
     * next token response creates one.
     */
    var chatClient: ChatClient? = null
        private set

    /**
     * Created in createDefaultChannel; every notify method posts through it and does nothing while
     * it is null.
     */
    private var createClientHandler: Handler? = null
    private var createClientCallback: CreateClientCallback? = null

    private var username: String? = null
    private var friendlyName: String? = null
    private var accessToken: String? = null
    /**
     * Kept even before a client exists, so onSuccess can register it once creation finishes.
     */
    private var fcmToken: String? = null

    /**
     * Clears the cached token, then fetches a fresh one; because a client exists,
     * handleAccessTokenResponse passes it to updateToken instead of creating a new client.
     */
    fun onTokenExpired() {
        accessToken = null

        if (chatClient != null && username != null) {
            getAccessToken(username!!)
        }
    }

    /**
     * Fetches a fresh token the same way but keeps the cached one until the new one arrives.
     */
    fun onTokenAboutToExpire() {
        if (chatClient != null && username != null) {
            getAccessToken(username!!)
        }
    }

    fun setFcmToken(fcmToken: String) {
        Log.d(BlackBoxChatClient::class.java.simpleName, "Received FCM token: $fcmToken")
        this.fcmToken = fcmToken

        if (chatClient != null) {
            Log.d(BlackBoxChatClient::class.java.simpleName, "Setting up FCM token: $fcmToken")
            setupFcmToken()
        }
    }

    fun getChannels(): Channels? {
        return chatClient?.channels
    }

    /**
     * Linear search over subscribed channels only; returns null when there is no client or no sid
     * matches.
     */
    fun getChannelBySid(channelSid: String): Channel? {
        chatClient?.channels?.subscribedChannels?.forEach {
            if (it.sid == channelSid) {
                return it
            }
        }
        return null
    }

    fun getSubscribedChannels(): List<Channel>? {
        return chatClient?.channels?.subscribedChannels?.toList()
    }

    /**
     * join is passed on as requestNewToken: when true and a client already exists, the cached
     * token is reapplied instead of fetching one. Each call replaces the stored callback and
     * handler.
     */
    fun createDefaultChannel(username: String, friendlyName: String?, listener: CreateClientCallback? = null, join: Boolean = false) {
        this.username = username
        this.friendlyName = friendlyName

        createClientHandler = HandlerUtil.setupListenerHandler()
        this.createClientCallback = listener

        getAccessToken(username, join)
    }

    /**
     * Returns null and does nothing when no username has been stored yet.
     */
    fun updateToken(): Unit? {
        return username?.let { username ->
            getAccessToken(username)
        }
    }

    /**
     * The client is shut down only after unregistration succeeds; on failure the error is only
     * logged and the client remains.
     */
    fun unregisterFcmTokenAndShutdown(): Unit? {
        return chatClient?.unregisterFCMToken(fcmToken, ChatStatusListener(
            {
                Log.i(
                    BlackBoxChatClient::class.java.simpleName,
                    "unregisterFcmToken() success."
                )

                shutdown()
            },
            {
                Log.e(
                    BlackBoxChatClient::class.java.simpleName,
                    "unregisterFcmToken() fail."
                )
            }))
    }

    private fun shutdown() {
        chatClient?.shutdown()
        chatClient = null

        notifyShutdown()
    }

    private fun setupFcmToken(): Unit? {
        return chatClient?.registerFCMToken(
            fcmToken, ChatStatusListener(
                {
                    Log.d(
                        BlackBoxChatClient::class.java.simpleName,
                        "Successfully registered FCM token: $fcmToken"
                    )
                }
            )
        )
    }

    private fun getAccessToken(username: String, requestNewToken: Boolean = false) {
        // The work is launched on Default but the body runs on Main, so the repository fetch and
        // client calls happen there; a null token is reported as a creation failure.
        CoroutineScope(Dispatchers.Default).launch {

            withContext(Dispatchers.Main) {
                // Reuse the current token on the existing client instead of fetching a new one;
                // without a client a token is fetched and the client created
                if (requestNewToken && chatClient != null) {
                    chatClient?.updateToken(accessToken, ChatStatusListener({
                        notifyChatClientCreationFinished()
                    }))
                    return@withContext
                }

                val token = chatRepository.fetchChatAccessToken(username)
                token?.let { handleAccessTokenResponse(token) }
                    ?: notifyChatClientCreationFailure("Client Get Token failed")
            }
        }
    }

    private fun handleAccessTokenResponse(token: String) {
        accessToken = token
        // Twilio ChatClient not initialized yet
        if (chatClient == null) {
            notifyChatClientCreationStarted()

            createChatClient()
        } else {
            // A token update on an existing client reports the same finished callback as a new
            // client does.
            chatClient!!.updateToken(token, ChatStatusListener({ notifyChatClientCreationFinished() }))
        }
    }

    private fun createChatClient(): ChatClient.Properties {
        val props = ChatClient.Properties.Builder().createProperties()
        // Creation is asynchronous; the result arrives in onSuccess or onError. The token was set
        // just before by handleAccessTokenResponse.
        ChatClient.create(context, accessToken!!, props, this)
        return props
    }

    private fun notifyChatClientCreationStarted(): Boolean? {
        // Returns the result of Handler.post, or null when no handler has been set.
        return createClientHandler?.post {
            createClientCallback?.onChatClientCreationStarted()
        }
    }

    private fun notifyChatClientCreationFinished(): Boolean? {
        return createClientHandler?.post {
            createClientCallback?.onChatClientCreationFinished()
        }
    }

    private fun notifyChatClientCreationFailure(errorMessage: String): Boolean? {
        return createClientHandler?.post {
            createClientCallback?.onChatClientCreationFailure(errorMessage)
        }
    }

    private fun notifyShutdown(): Boolean? {
        return createClientHandler?.post {
            createClientCallback?.onShutdown()
        }
    }

    override fun onSuccess(chatClient: ChatClient) {
        this.chatClient = chatClient

        // The friendly name comes from createDefaultChannel; its outcome is not checked before
        // creation is reported finished.
        chatClient.users?.myUser?.setFriendlyName(friendlyName, ChatStatusListener())
        if (fcmToken != null) {
            setupFcmToken()
        }

        notifyChatClientCreationFinished()
    }

    override fun onError(errorInfo: ErrorInfo) {
        Log.d(BlackBoxChatClient::class.java.simpleName, "Login error $errorInfo")
        // Clearing the client makes the next token response try to create a new one instead of
        // updating.
        chatClient = null
        notifyChatClientCreationFailure(errorInfo.toString())
    }
}
