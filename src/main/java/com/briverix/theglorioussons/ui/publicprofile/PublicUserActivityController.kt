/*
 * Declares the view-side callbacks that a public user screen must implement.
 */
package com.briverix.theglorioussons.ui.publicprofile

interface PublicUserActivityController {

    interface View {
        fun setToolbarTitle(name: String)
    }

}
