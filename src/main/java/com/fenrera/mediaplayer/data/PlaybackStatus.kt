/*
 * Playback states and skip directions a player can be in.
 */
package com.fenrera.mediaplayer.data

enum class PlaybackStatus {
    PLAYING,
    PAUSED,
    SKIP_TO_NEXT,
    SKIP_TO_PREVIOUS
}
