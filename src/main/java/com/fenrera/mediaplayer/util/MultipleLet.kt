package com.fenrera.mediaplayer.util

/**
 * A HOF to pass two elements as parameters; the block runs only when both are non-null.
 */
fun <T1: Any, T2: Any, R: Any> multipleLet(p1: T1?, p2 : T2?, block: (T1, T2) -> R?): R? {
    // Returns null both when an argument is null and when the block itself returns null.
    return if (p1 != null && p2 != null) block(p1, p2) else null
}
