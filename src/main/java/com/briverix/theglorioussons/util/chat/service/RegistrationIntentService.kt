/*
 * Fetches the Firebase instance ID result each time an intent is handled, passes its token to the
 * injected chat client, and records a flag in private shared preferences. The work runs on the
 * IntentService worker thread, but the token arrives later through a success listener.
 */
package com.briverix.theglorioussons.util.chat.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import org.koin.android.ext.android.inject

class RegistrationIntentService : IntentService(SERVICE_NAME) {

    companion object {
        private val SERVICE_NAME = "RegistrationIntentService"
        private val FCM_TOKEN_PREFERENCE = "FCM_TOKEN_PREFERENCE"
        private val SENT_TOKEN_TO_SERVER = "sentTokenToServer"
    }

    /**
     * Koin resolves this lazily on first access, which happens inside the success callback, so a
     * missing binding would surface there rather than when the service is constructed.
     */
    private val blackBoxChatClient: BlackBoxChatClient by inject()

    init {
        Log.i(RegistrationIntentService::class.java.simpleName, "Started")
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.i(RegistrationIntentService::class.java.simpleName, "onHandleIntent")

        val sharedPreferences = applicationContext.getSharedPreferences(FCM_TOKEN_PREFERENCE, Context.MODE_PRIVATE)
        try {
            val instanceId = FirebaseInstanceId.getInstance()
            // The instanceId call returns a Task with only a success listener attached, so a
            // failed task leaves the chat client untouched and logs nothing.
            instanceId.instanceId
                .addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(result: InstanceIdResult) {
                        Log.i(
                            RegistrationIntentService::class.java.simpleName,
                            "FCM Registration Token received")

                        blackBoxChatClient.setFcmToken(result.token)
                    }
                })
            // The flag is written as soon as the listener is attached, before onSuccess runs. The
            // catch only covers exceptions thrown synchronously by getInstance or by listener
            // registration.
            sharedPreferences.edit().putBoolean(
                SENT_TOKEN_TO_SERVER, true).apply()
        } catch (e: Exception) {
            Log.e(RegistrationIntentService::class.java.simpleName,
                "Failed to complete token refresh: $e")
            sharedPreferences.edit().putBoolean(
                SENT_TOKEN_TO_SERVER, false).apply()
        }
    }
}
