/*
 * Callbacks a host screen provides so media views can open a media item, reward details or URL
 * content.
 */
package com.briverix.theglorioussons.ui.main.media

import com.briverix.theglorioussons.data.local.MediaModel

interface MediaController {
    fun openMedia(mediaModel: MediaModel, shouldOpenLiveEvent: Boolean)
    fun openRewardsDetails(photo: String, isRewardsTab: Boolean = false)
    fun loadUrlContent(data: String, title: String)

}
