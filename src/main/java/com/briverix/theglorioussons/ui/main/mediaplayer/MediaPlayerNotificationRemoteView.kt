/*
 * Wraps a notification RemoteViews layout with named setters. They write the media title, the
 * status text, the play and skip icons, and the three buttons' click PendingIntents into fixed
 * view ids. Each setter only records an action on the RemoteViews, so a change reaches the screen
 * only once these views are posted with a notification again.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.app.PendingIntent
import android.widget.RemoteViews

import com.briverix.theglorioussons.R

/**
 * Every setter targets a fixed view id, so the layout passed as layoutId must contain
 * premiumTitle, statusTextView, playerButton, playerBackward and playerForward.
 */
class MediaPlayerNotificationRemoteView(packageName: String, private val layoutId: Int) :
    RemoteViews(packageName, layoutId) {


    /**
     * The three request codes are distinct. Android treats PendingIntents with equal intents and
     * the same request code as one, so reusing a value across buttons could let one button's
     * intent replace another's.
     */
    companion object {
        const val PLAY_MEDIA_PLAYER_REQUEST_CODE = 201
        const val PREVIOUS_MEDIA_PLAYER_REQUEST_CODE = 202
        const val NEXT_MEDIA_PLAYER_REQUEST_CODE = 203
    }

    fun setMediaFileTitle(mediaFileTitle: String) {
        setTextViewText(R.id.premiumTitle, mediaFileTitle)
    }
    fun setStatus(status: String) {
        setTextViewText(R.id.statusTextView, status)
    }
    fun setPlayButtonResource(playButtonIconId: Int) {
        setImageViewResource(R.id.playerButton, playButtonIconId)
    }
    fun setPlayButtonPendingIntent(pendingIntent: PendingIntent) {
        this.setOnClickPendingIntent(R.id.playerButton, pendingIntent)
    }
    fun setSkipBwResource(skipBwIconId: Int) {
        setImageViewResource(R.id.playerBackward, skipBwIconId)
    }
    fun setSkipBwPendingIntent(pendingIntent: PendingIntent) {
        this.setOnClickPendingIntent(R.id.playerBackward, pendingIntent)
    }
    fun setSkipFwResource(skipFwIconId: Int) {
        setImageViewResource(R.id.playerForward, skipFwIconId)
    }
    fun setSkipFwPendingIntent(pendingIntent: PendingIntent) {
        this.setOnClickPendingIntent(R.id.playerForward, pendingIntent)
    }
}
