/*
 * Callbacks that collection tabs use to open or close badge details and web content.
 */
package com.briverix.theglorioussons.ui.main.collection

interface CollectionController {
    interface View {
        fun openBadgeDetails(photo: String?, isRewardsTab: Boolean = false)
        fun closeBadgeDetails()
        fun loadUrlContent(data: String, title: String)
    }
}
