/*
 * Wraps a single mutable channel id; @Keep stops shrinkers from renaming or removing it.
 */
package com.briverix.theglorioussons.data.model

import androidx.annotation.Keep

@Keep
data class ChannelRequest(
    var channel_id: String
)
