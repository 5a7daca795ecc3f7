/*
 * Keeps at most one repeating task on one background thread, so the action never runs on the main
 * thread.
 */
package com.briverix.theglorioussons.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs the player's seek-bar update again and again, every [delay], until [cancelScheduler].
 */
object SeekBarScheduler {

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var scheduledSeek: ScheduledFuture<*>? = null

    fun runSeek(action: () -> Unit, delay: Long, timeUnit: TimeUnit) {
        // Cancelling first makes each call replace the running task rather than add a second one.
        cancelScheduler()
        scheduledSeek = executor.scheduleAtFixedRate(action, 0, delay, timeUnit)
    }

    fun cancelScheduler() {
        scheduledSeek?.cancel(false)
        scheduledSeek = null
    }
}
