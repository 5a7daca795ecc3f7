package com.briverix.theglorioussons.util.livedata

/**
 * Wraps a LiveData value that must be handled once, e.g. a navigation or a toast: a second
 * observer (or the same one after a configuration change) gets null.
 */
class SingleEvent<out T>(private val content: T) {

    private var hasBeenHandled = false

    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
