/*
 * Shows the splash layout, then opens LoginActivity after a two-second delay and finishes itself.
 * Before that, onCreate checks the launching intent for deep-link data. If it finds some, it
 * passes the data to a DeepLinkHandler that was built with this activity as its
 * DeepLinkNavigation. Each navigateTo method forwards its own DeepLinkKeys value to LoginActivity
 * after the same delay. saveFCMToken stores the Firebase instance token in preferences.
 */
package com.briverix.theglorioussons.ui.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

class SplashActivity : AppCompatActivity(), DeepLinkHandler.DeepLinkNavigation {

    companion object {
        /**
         * Preference key for the token that saveFCMToken writes into the preferences file named
         * after the package.
         */
        public const val FCM_TOKEN_PREF = "FCM_TOKEN_PREF"
        /**
         * Milliseconds (2 seconds), shared by the default path and every deep-link navigation.
         */
        private const val SPLASH_SCREEN_DELAY = 2000L
    }

    private lateinit var deepLinkHandler: DeepLinkHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Must be assigned before checkDeepLinkData runs, because that method reads this lateinit
        // field.
        deepLinkHandler = DeepLinkHandler(this)
        // A true result means the handler owns navigation, so no default timer is posted and only
        // one LoginActivity start is scheduled from here.
        if (!checkDeepLinkData()) {
            Handler().postDelayed({
                val intent = Intent(this, LoginActivity::class.java)
                // Copies the C_SID string extra unchanged, which is null when the launching intent
                // lacks it.
                intent.putExtra("C_SID", getIntent()?.getStringExtra("C_SID"))
                startActivity(intent)
                // Finishing removes the splash from the back stack, so Back from login does not
                // return here.
                finish()
            }, SPLASH_SCREEN_DELAY)
        }
    }

    override fun navigateToProfile() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.PROFILE)
    }

    override fun navigateToNews() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.NEWS)
    }

    override fun navigateToMedia() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.MEDIA)
    }

    override fun navigateToShop() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.SHOP)
    }

    override fun navigateToRewards() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.REWARDS)
    }

    override fun navigateToPassport() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.PASSPORT)
    }

    override fun navigateToLiveChat() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.LIVE)

    }

    /**
     * Returns true once data has been handed to the handler. EXTRA_DEEP_LINK_DATA wins over the
     * "screen" extra even when both are present, and the "screen" branch runs only if
     * isNotNullNorEmpty accepts its value.
     */
    private fun checkDeepLinkData(): Boolean {
        val data = intent.getStringExtra("EXTRA_DEEP_LINK_DATA")
        val clickActionKey = intent?.extras?.getString("screen")

        return when {
            data != null -> {
                deepLinkHandler.checkIntentData(data)
                true
            }
            clickActionKey.isNotNullNorEmpty() -> {
                deepLinkHandler.checkIntentData(clickActionKey!!)
                true
            }
            else -> false
        }
    }

    private fun saveFCMToken() {
        // The instance ID arrives asynchronously, and the listener runs later.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->

            if (!task.isSuccessful) {
                Log.d("FCM", "getInstanceId failed", task.exception)
                // On failure the task's exception is logged and nothing is stored.
                return@OnCompleteListener
            }

            val token = task.result?.token
            if (token != null) {
                // apply() writes the preference asynchronously and overwrites any earlier token.
                this.getSharedPreferences(packageName, Context.MODE_PRIVATE).edit()
                    .putString(FCM_TOKEN_PREF, token).apply()

                Log.d("FCM", token)
            }

        })
    }

    /**
     * Every navigateTo method funnels here. Unlike the default path, only DEEP_LINK_EXTRA is put
     * on the intent, so C_SID is not forwarded.
     */
    private fun navigateToLoginActivityWithNotificationExtra(value: DeepLinkHandler.DeepLinkKeys) {
        Handler().postDelayed({
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("DEEP_LINK_EXTRA", value)
            startActivity(intent)
            finish()
        }, SPLASH_SCREEN_DELAY)
    }

}
