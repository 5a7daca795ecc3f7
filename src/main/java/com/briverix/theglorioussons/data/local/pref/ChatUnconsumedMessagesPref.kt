/*
 * Keeps chat channel sids as a string set under one key in the app's package-named
 * SharedPreferences file, and reports how many are stored. Both public write methods go through
 * handleChannelSids, and every reader goes through getUnconsumedChannelSids.
 */
package com.briverix.theglorioussons.data.local.pref

import android.content.Context
import android.content.SharedPreferences

import javax.inject.Singleton

@Singleton
class ChatUnconsumedMessagesPref(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun saveUnconsumedChannelSids(channelSids: List<String>) {
        handleChannelSids(channelSids)
    }

    fun removeConsumedChannelSids(channelSids: List<String>) {
        handleChannelSids(channelSids)
    }

    /**
     * Counts stored channel sids, not messages: three stored sids give 3, and an absent key gives
     * 0.
     */
    fun getUnconsumedMessages() = getUnconsumedChannelSids().size

    fun getUnconsumedChannelSids(): List<String> {
        val unconsumedChannelSids =
            sharedPreferences.getStringSet(PREF_UNCONSUMED_CHANNEL_SIDS, setOf())
        // Copying to a list keeps callers from touching the set SharedPreferences handed back; the
        // elvis covers the platform's nullable return type.
        return unconsumedChannelSids?.toList() ?: emptyList()
    }

    // Replaces the stored set with the given channel sids
    private fun handleChannelSids(channelSids: List<String>) {
        val editor = sharedPreferences.edit()
        // Building a HashSet collapses duplicates, so ["a","a","b"] stores two sids; apply()
        // updates memory at once and writes to disk in the background.
        editor.putStringSet(PREF_UNCONSUMED_CHANNEL_SIDS, HashSet<String>().apply { addAll(channelSids) })
        editor.apply()
    }

    companion object {
        private const val PREF_UNCONSUMED_CHANNEL_SIDS = "PREF_UNCONSUMED_CHANNEL_SIDS"
    }
}
