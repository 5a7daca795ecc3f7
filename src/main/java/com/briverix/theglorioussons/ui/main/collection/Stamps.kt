/*
 * Lists five collection categories, from badges through merch.
 */
package com.briverix.theglorioussons.ui.main.collection

enum class Stamps {
    BADGES,
    REWARDS,
    CONCERTS,
    ALBUMS,
    MERCH
}
