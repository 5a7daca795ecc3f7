// Stand-in for the Facebook Android SDK (login): signs in the device's one stand-in Facebook user,
// whose id is kept in the app's preferences.
package com.facebook.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import java.util.UUID

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    companion object {
        private const val REQUEST_CODE = 64206
        private const val EXTRA_TOKEN = "access_token"
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }

    private val callbackManagers = LinkedHashSet<CallbackManagerImpl>()

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        val manager = callbackManager as CallbackManagerImpl
        manager.callbacks[REQUEST_CODE] = { resultCode, data ->
            val token = data?.getStringExtra(EXTRA_TOKEN)
            if (resultCode == Activity.RESULT_OK && token != null) {
                AccessToken.current = AccessToken(token)
                callback.onSuccess(LoginResult(AccessToken.current!!))
            } else {
                callback.onCancel()
            }
        }
        callbackManagers.add(manager)
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        val manager = callbackManager as CallbackManagerImpl
        manager.callbacks.remove(REQUEST_CODE)
        callbackManagers.remove(manager)
    }

    /**
     * The stand-in user grants every permission asked for; the login result reaches the registered
     * callbacks through their CallbackManager on the main looper, as an activity result would.
     */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val data = Intent().putExtra(EXTRA_TOKEN, "facebook-user-" + deviceUserId(activity))
        Handler(Looper.getMainLooper()).post {
            callbackManagers.toList().forEach { it.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data) }
        }
    }

    fun logOut() {
        AccessToken.current = null
    }

    private fun deviceUserId(context: Context): String {
        val prefs = context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE)
        return prefs.getString("user_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("user_id", it).apply() }
    }
}
