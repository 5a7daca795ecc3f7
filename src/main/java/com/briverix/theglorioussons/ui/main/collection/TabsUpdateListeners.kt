/*
 * A callback that takes a list of strings for refreshing tab titles.
 */
package com.briverix.theglorioussons.ui.main.collection

interface TabsUpdateListeners {
    fun refreshTabsTitles(itemsCountArray: List<String>)
}
