/*
 * Logs under the reified type's simple name as tag; null messages become empty.
 */
package com.fenrera.mediaplayer.util

import android.util.Log

inline fun <reified T> logDebug(message: String?) = Log.d(
    T::class.java.simpleName,
    message.orEmpty()
)

inline fun <reified T> logError(message: String?) = Log.e(
    T::class.java.simpleName,
    message.orEmpty()
)
