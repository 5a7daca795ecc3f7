/*
 * Builds and posts one ongoing media notification whose body is a caller-supplied RemoteViews
 * layout, and can hand it to a foreground-start callback first. The constructor gets the
 * NotificationManager and creates a single builder bound to a fixed channel id. That builder is
 * reused by every updateNotification call, so settings made in one call carry over to the next.
 * initNotificationInfo stores the icon, request code and priority that later updates read. Each
 * notification is posted under NOTIFICATION_ID, the id removeNotification cancels.
 */
package com.fenrera.mediaplayer.handler

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.fenrera.mediaplayer.data.PlaybackStatus

class NotificationHandler(
        private val context: Context,
        private val startForegroundCallback: (Notification) -> Unit
){

    /**
     * -1 means "not set" for all three fields. For the priority it is also passed straight to the
     * builder, where -1 equals NotificationCompat.PRIORITY_LOW.
     */
    private var notificationPriority = -1
    private var activityToOpenRequestCode = -1
    private var notificationIcon = -1

    private var notificationView: RemoteViews? = null
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager

    /**
     * Both must run here, since updateNotification and removeNotification dereference the lateinit
     * properties.
     */
    init {
        initNotificationManager()
        initNotificationBuilder()
    }

    /**
     * Call this before updateNotification, because the values only take effect when a later update
     * reads them.
     */
    internal fun initNotificationInfo(
            notificationIcon: Int,
            activityToOpenRequestCode: Int,
            notificationPriority: Int
    ) {
        this.activityToOpenRequestCode = activityToOpenRequestCode
        this.notificationPriority = notificationPriority
        this.notificationIcon = notificationIcon
    }

    internal fun updateNotification(playbackStatus: PlaybackStatus) {
    }

    internal fun updateNotification(
            notificationView: RemoteViews,
            activity: Activity,
            shouldStartForeground: Boolean = false
    ) {
        this.notificationView = notificationView
        // With no icon supplied, the builder keeps whatever icon an earlier call set.
        if (notificationIcon != -1) notificationBuilder.setSmallIcon(notificationIcon)
        notificationBuilder.setContent(notificationView)
        setNotificationContentIntent(activity)
        notificationBuilder.priority = notificationPriority
        notificationBuilder.setOnlyAlertOnce(true)
        notificationBuilder.setOngoing(true)
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the notification surface prominently, while the next three
            // lines strip sound, vibration and lights so updates stay silent.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
        }

        val notification = notificationBuilder.build()
        if (notification != null) {
            // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
            // action.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
            // The callback receives the same Notification object that is posted just below under
            // NOTIFICATION_ID.
            if (shouldStartForeground) {
                startForegroundCallback.invoke(notification)
            }
            notificationManager.notify(NOTIFICATION_ID, notification)
        }

    }

    /**
     * Routes playback-action Intents by their action string. An unmatched or null action does
     * nothing.
     */
    internal fun updateNotification(playbackAction: Intent) {
        when (playbackAction.action) {
            "com.fenrera.mediaplayer.ACTION_PAUSE" -> updateNotificationPause()
            "com.fenrera.mediaplayer.ACTION_NEXT" -> updateNotificationNext()
            "com.fenrera.mediaplayer.ACTION_PLAY" -> updateNotificationPlay()
            "com.fenrera.mediaplayer.ACTION_STOP" -> updateNotificationStop()
            "com.fenrera.mediaplayer.ACTION_PREVIOUS" -> updateNotificationPrevious()
        }
    }

    private fun updateNotificationPrevious() {

    }

    private fun updateNotificationStop() {

    }

    private fun updateNotificationPlay() {

    }

    private fun updateNotificationNext() {
    }

    private fun updateNotificationPause() {

    }

    internal fun removeNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun initNotificationManager() {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun initNotificationBuilder() {
        // The channel id given here matches the one created in updateNotification on API 26 and
        // later.
        notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
    }


    /**
     * Without a request code, no content intent is set, and any intent set by an earlier call
     * stays on the builder.
     */
    private fun setNotificationContentIntent(activity: Activity) {
        if (activityToOpenRequestCode != -1) {
            //Open the Activity when user clicks notification ui
            val pendingIntent = PendingIntent.getActivity(
                    context,
                    activityToOpenRequestCode,
                    Intent(context, activity::class.java).also {
                        // Lets the opened Activity tell a launch from the notification apart from
                        // other launches.
                        it.putExtra("OPENED_FROM_NOTIFICATION_EXTRA", true)
                        // REORDER_TO_FRONT brings an existing instance of the Activity forward
                        // rather than stacking a new one.
                        it.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
            // FLAG_UPDATE_CURRENT means a repeat call with the same request code replaces the
            // extras of the existing PendingIntent.
            notificationBuilder.setContentIntent(pendingIntent)
        }
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID"
        private const val NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME"
        /**
         * Public, so callers can use the same id for startForeground.
         */
        const val NOTIFICATION_ID = 101
    }
}
