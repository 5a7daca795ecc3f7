package com.fenrera.mediaplayer.util

/**
 * This file contains all the constants use by the media player, for the controls and extras,
 * making it easier to update them.
 */
object MediaPlayerConstants {
    /**
     * Intent action strings; the package prefix keeps them apart from actions of other apps.
     */
    object MediaPlayerActions {
        const val ACTION_PLAY = "com.fenrera.mediaplayer.ACTION_PLAY"
        const val ACTION_STOP = "com.fenrera.mediaplayer.ACTION_STOP"
        const val ACTION_PAUSE = "com.fenrera.mediaplayer.ACTION_PAUSE"
        const val ACTION_SEEK = "com.fenrera.mediaplayer.ACTION_SEEK"
        const val ACTION_NEXT = "com.fenrera.mediaplayer.ACTION_NEXT"
        const val ACTION_PREVIOUS = "com.fenrera.mediaplayer.ACTION_PREVIOUS"
        const val ACTION_PLAY_SPECIFIC = "com.fenrera.mediaplayer.ACTION_PLAY_SPECIFIC"
    }

    /**
     * Intent extra keys; sender and receiver must read and write through these same constants.
     */
    object MediaPlayerExtras {
        const val MEDIA_FILE_URL_EXTRA = "MEDIA_FILE_URL"
        const val MEDIA_FILE_NAME_EXTRA = "MEDIA_FILE_NAME"
        const val ACTIVITY_TO_START_EXTRA = "ACTIVITY_TO_START_EXTRA"
        const val SEEK_PROGRESS_EXTRA = "SEEK_PROGRESS"
        const val PLAYLIST_POSITION_EXTRA = "PLAYLIST_POSITION_EXTRA"
        const val NOTIFICATION_ICON_ID_EXTRA = "NOTIFICATION_ICON_ID_EXTRA"
        const val OPENED_FROM_NOTIFICATION_EXTRA = "OPENED_FROM_NOTIFICATION_EXTRA"
        const val IS_FROM_SEEK_BAR_EXTRA = "IS_FROM_SEEK_BAR_EXTRA"
    }

    object MediaPlayerControls {
        /**
         * Constant created to use a delay of one second frontend use. I use this for the seek bar.
         */
        const val SEEK_BAR_ONE_SECOND_DELAY_MS = 1000
    }

    object Common {
        const val EMPTY_STRING = ""
    }
}
