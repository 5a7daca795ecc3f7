/*
 * Turns incoming Firebase push messages into Android notifications along one of two paths.
 * onMessageReceived first calls checkDeepLinkData. When the data map carries a non-blank "screen"
 * value, that method picks a target activity from the foreground state and sign-in status, wraps
 * it in a PendingIntent and passes it to createDeepLinkNotification. Otherwise the data is read as
 * a Twilio chat payload: its channel sid is recorded in the unconsumed-messages preference, a
 * local broadcast announces the update, the payload is fed to the chat client and a custom-layout
 * chat notification is posted. Both paths post under the same notification id, so each new
 * notification replaces the one shown before.
 */
package com.briverix.theglorioussons.util.chat.service

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.splash.SplashActivity
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.chat.NotificationPayload
import org.koin.android.ext.android.inject
import java.util.Locale

class CloudMessagingService : FirebaseMessagingService() {

    /**
     * Injected lazily by Koin; its chatClient property is nullable, so the payload is handed over
     * only when a client exists.
     */
    private val blackBoxChatClient by inject<BlackBoxChatClient>()
    /**
     * Holds the persisted list of channel sids with unread messages; each chat push reads it,
     * extends it and writes it back.
     */
    private val unconsumedMessagesPref by inject<ChatUnconsumedMessagesPref>()
    /**
     * Injected context used for the local broadcast and the foreground check, while the service
     * instance itself builds the intents and notifications.
     */
    private val context by inject<Context>()

    companion object {
        // Filled with the author part of the body, e.g. "Ann" gives "New message from Ann".
        private const val NEW_MESSAGE_FROM = "New message from %s"
        private const val OPEN_CHAT_REQUEST_CODE = 100
        private const val OPEN_SPLASH_REQUEST_CODE = 101
        // Shared by chat and deep-link notifications, so a later notification of either kind
        // replaces the earlier one.
        private const val NOTIFICATION_ID = 0
        private const val CHAT_NOTIFICATION_CHANNEL_NAME = "BlackBoxChat"
        private const val CHAT_NOTIFICATION_CHANNEL_ID = "BlackBoxChat"
        private const val NOTIFICATION_CHANNEL_NAME = "BlackBox"
        private const val NOTIFICATION_CHANNEL_ID = "BlackBox"

        // Extra keys read by the activities that the notification intents open.
        const val EXTRA_CHANNEL_SID = "C_SID"
        const val EXTRA_DEEP_LINK_DATA = "EXTRA_DEEP_LINK_DATA"
        const val SCREEN_DEEP_LINK = "screen"
    }


    /**
     * The refreshed token is only logged; nothing in this class passes it on.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(this::class.java.simpleName, "onNewToken: $token")
    }

    /**
     * This code check if notification data contains deep link data.
     * If it has will create a type of notification.
     * If not, will create a different one.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(this::class.java.simpleName, "onMessageReceived for FCM from: ${remoteMessage.from}")

        // Runs first: when it returns true it has already posted the deep-link notification, and
        // all chat handling below, including the unconsumed tracking, is skipped.
        val isDeepLink = checkDeepLinkData(remoteMessage)
        Log.d(this::class.java.simpleName, "onMessageReceived isDeepLink: $isDeepLink")
        if (!isDeepLink) {
            // A message with an empty data map produces no notification at all.
            if (remoteMessage.data.isNotEmpty()) {
                Log.d(this::class.java.simpleName, "Data Message Body: ${remoteMessage.data}")

                checkDeepLinkData(remoteMessage)
                val notificationPayload = NotificationPayload(remoteMessage.data)

                // Copied into a mutable list so the sid can be appended; the contains check keeps
                // each sid in the stored list only once.
                val unconsumedChannelSids = unconsumedMessagesPref.getUnconsumedChannelSids().toMutableList()
                if (notificationPayload.channelSid != null && !unconsumedChannelSids.contains(notificationPayload.channelSid)) {
                    unconsumedChannelSids.add(notificationPayload.channelSid!!)
                    unconsumedMessagesPref.saveUnconsumedChannelSids(unconsumedChannelSids.toList())

                    // Sent only the first time a channel is marked unconsumed; later messages for
                    // a channel already in the list send no broadcast, and only receivers
                    // registered with LocalBroadcastManager for this action get it.
                    val intent = Intent("Blackbox.ACTION_NEW_MESSAGE").apply {
                        putExtra("EXTRA_CHANNEL_UPDATED", true)
                    }

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }

                if (notificationPayload.body.isNotNullNorEmpty()) {
                    // The body is split on the first ":" into author and text, e.g. "Ann: see you
                    // at 8:30" gives ["Ann", " see you at 8:30"].
                    val messageSplit = notificationPayload.body.split(":", limit = 2)
                    // A body without a colon yields a single segment, so no notification is shown
                    // and the chat client is not fed the payload.
                    if (messageSplit.size >= 2) {
                        //Pass the notification payload to your chat client to feed events to the client.
                        blackBoxChatClient.chatClient?.handleNotification(notificationPayload)
                        // Only NEW_MESSAGE payloads get a headline; for any other type the
                        // headline text view is set to null.
                        val message: String? = when (notificationPayload.type) {
                            NotificationPayload.Type.NEW_MESSAGE -> {
                                val author = messageSplit[0]
                                String.format(NEW_MESSAGE_FROM, author)
                            }
                            else -> null
                        }

                        // Opens the splash screen with the channel sid as an extra, so the chat
                        // can be located after start-up.
                        val intent = Intent(this, SplashActivity::class.java).apply {
                            putExtra(EXTRA_CHANNEL_SID, notificationPayload.channelSid)
                        }

                        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, a
                        // newer chat notification rewrites the extras of the earlier pending
                        // intent; FLAG_ONE_SHOT lets it fire once.
                        val pendingIntentHomeChat =
                            PendingIntent.getActivity(this, OPEN_CHAT_REQUEST_CODE, intent,
                                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                        val notificationManager =
                            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        val notificationBuilder = NotificationCompat.Builder(this, CHAT_NOTIFICATION_CHANNEL_ID)

                        notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo)
                        val content = RemoteViews(packageName, R.layout.layout_chat_notification).apply {
                            setTextViewText(R.id.newMessageTextView, message)
                            // Drops the first character of the second segment, the space after the
                            // colon: " see you" becomes "see you"; an empty segment stays empty.
                            val messageForUser = messageSplit[1].drop(1)
                            setTextViewText(R.id.messageTextView, messageForUser)
                        }

                        notificationBuilder.setContent(content)
                        notificationBuilder.setAutoCancel(true)
                        notificationBuilder.setContentIntent(pendingIntentHomeChat)
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                        //Check if we are in android O and up
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Create a channel
                            notificationManager.createNotificationChannel(
                                NotificationChannel(
                                    CHAT_NOTIFICATION_CHANNEL_NAME,
                                    CHAT_NOTIFICATION_CHANNEL_ID,
                                    NotificationManager.IMPORTANCE_HIGH
                                )
                            )
                            // Both chat channel constants hold the same string, so the channel
                            // created above has the id the builder points at; calling
                            // createNotificationChannel again for an existing id does not reset
                            // its importance.
                            notificationBuilder.setChannelId(CHAT_NOTIFICATION_CHANNEL_ID)
                        }

                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
                    }
                }
            }
        }
    }

    /**
     * Has a side effect beyond the check: a non-blank "screen" value leads to a posted deep-link
     * notification before true is returned, while a missing, empty or blank value returns false
     * and posts nothing.
     */
    private fun checkDeepLinkData(remoteMessage: RemoteMessage): Boolean {
        Log.d(this::class.java.simpleName, "checkDeepLinkData isDeepLink")
        val screenDataValue = remoteMessage.data[SCREEN_DEEP_LINK]
        if (!screenDataValue.isNullOrEmpty() && !screenDataValue.isBlank()) {
            // Traced cases: foreground and signed in gives MainActivity, foreground and signed out
            // gives SplashActivity, and background gives SplashActivity whatever the sign-in
            // state.
            val isApplicationInForeground = isAppInForeground(context)
            val activityClass = if (isApplicationInForeground) {
                if (FirebaseAuth.getInstance().currentUser == null) {
                    SplashActivity::class.java
                } else {
                    MainActivity::class.java
                }
            } else {
                SplashActivity::class.java
            }
            val intent = Intent(this, activityClass).apply {
                // From the background the raw string travels under EXTRA_DEEP_LINK_DATA; in the
                // foreground it is converted to a DeepLinkKeys value under "DEEP_LINK_EXTRA".
                if (!isApplicationInForeground) {
                    putExtra(EXTRA_DEEP_LINK_DATA, screenDataValue)
                } else {
                    // Matches only the exact lowercased enum name, e.g. "news" gives NEWS, while
                    // "News" or an unlisted value gives null.
                    val deepLinkKey = when (screenDataValue) {
                        DeepLinkHandler.DeepLinkKeys.PROFILE.name.lowercase(Locale.getDefault()) -> {
                            DeepLinkHandler.DeepLinkKeys.PROFILE
                        }
                        DeepLinkHandler.DeepLinkKeys.NEWS.name.lowercase(Locale.getDefault()) -> {
                            DeepLinkHandler.DeepLinkKeys.NEWS
                        }
                        DeepLinkHandler.DeepLinkKeys.MEDIA.name.lowercase(Locale.getDefault()) -> {
                            DeepLinkHandler.DeepLinkKeys.MEDIA
                        }
                        DeepLinkHandler.DeepLinkKeys.SHOP.name.lowercase(Locale.getDefault()) -> {
                            DeepLinkHandler.DeepLinkKeys.SHOP
                        }
                        DeepLinkHandler.DeepLinkKeys.REWARDS.name.lowercase(Locale.getDefault()) -> {
                            DeepLinkHandler.DeepLinkKeys.REWARDS
                        }
                        DeepLinkHandler.DeepLinkKeys.PASSPORT.name.lowercase(Locale.getDefault()) -> {
                            DeepLinkHandler.DeepLinkKeys.PASSPORT
                        }
                        DeepLinkHandler.DeepLinkKeys.LIVE.name.lowercase(Locale.getDefault()) -> {
                            DeepLinkHandler.DeepLinkKeys.LIVE
                        }
                        else -> {
                            null
                        }
                    }
                    // Put even when no key matched, so the receiving activity finds the extra
                    // present but null.
                    putExtra("DEEP_LINK_EXTRA", deepLinkKey)
                }
            }
            // Request code 101 differs from the chat code 100, so deep-link and chat pending
            // intents do not overwrite each other's extras.
            val pendingIntent =
                PendingIntent.getActivity(this, OPEN_SPLASH_REQUEST_CODE, intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
            createDeepLinkNotification(remoteMessage, pendingIntent)
            return true
        }
        return false
    }

    private fun createDeepLinkNotification(
        remoteMessage: RemoteMessage,
        pendingIntent: PendingIntent
    ): NotificationManager {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

        notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo)
        // Title and text come from the message's notification block, not the data map; a data-only
        // message leaves both null.
        notificationBuilder.setContentTitle(remoteMessage.notification?.title)
        notificationBuilder.setContentText(remoteMessage.notification?.body)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        //Check if we are in android O and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_NAME,
                    NOTIFICATION_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }

        // On versions before O no channel is created above, and NotificationCompat ignores the
        // channel id there.
        notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
        return notificationManager
    }

    /**
     * Reports foreground as soon as a process with the package name is listed as in the
     * foreground; a null or empty process list gives false.
     */
    private fun isAppInForeground(context: Context): Boolean {
        var isInForeground = false
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses
        for (appProcess in (appProcesses ?: listOf())) {
            // Compares against a fixed process name rather than packageName, so a process named
            // with a ":suffix" does not count; only IMPORTANCE_FOREGROUND qualifies, not the
            // visible or service levels.
            if (appProcess.processName == "com.briverix.theglorioussons" &&
                appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isInForeground = true
                break
            }
        }
        return isInForeground
    }
}
