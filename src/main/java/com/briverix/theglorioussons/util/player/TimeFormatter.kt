package com.briverix.theglorioussons.util.player

import java.util.Locale

/**
 * Milliseconds as the player shows them: "m:ss", or "h:mm:ss" from one hour on,
 * e.g. 65400 gives "1:05".
 */
fun Int.milliSecondsToTimer(): String {
    val totalSeconds = this / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
}
