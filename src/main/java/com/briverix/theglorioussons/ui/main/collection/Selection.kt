/*
 * Chooses whether SelectionAdapter's rows after the header show concerts or albums.
 */
package com.briverix.theglorioussons.ui.main.collection

enum class Selection {
    CONCERTS,
    ALBUMS
}
