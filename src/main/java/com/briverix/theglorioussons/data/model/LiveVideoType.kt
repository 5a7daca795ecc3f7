/*
 * Three fixed video type constants, with ordinals from zero to two.
 */
package com.briverix.theglorioussons.data.model

enum class LiveVideoType {
    LIVE_1,
    LIVE_2,
    LIVE_3
}
