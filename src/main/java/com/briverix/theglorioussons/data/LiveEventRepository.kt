/*
 * Forwards a live event fetch for beta or regular users to FirebaseLiveEventManager and hands its
 * possibly null result straight to onResult.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.LiveEventModel
import com.briverix.theglorioussons.data.remote.FirebaseLiveEventManager

class LiveEventRepository(private val firebaseLiveEventManager: FirebaseLiveEventManager) {

    fun fetchLiveEvents(isBetaUser: Boolean, onResult: (LiveEventModel?) -> Unit) {
        firebaseLiveEventManager.fetchLiveEvents(isBetaUser) { liveEventModel ->
            onResult(liveEventModel)
        }
    }
}
