package com.briverix.theglorioussons.util

import android.util.Log

/**
 * Tags each message with the reified type's simple name, so logDebug<Foo>("x") logs "x" under tag
 * Foo.
 */
inline fun <reified T> logDebug(message: String) = Log.d(T::class.java.simpleName, message)

inline fun <reified T> logInfo(message: String) = Log.i(T::class.java.simpleName, message)

inline fun <reified T> logError(message: String) = Log.e(T::class.java.simpleName, message)
