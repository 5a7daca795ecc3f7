/*
 * Supplies a fixed list of four AlbumModel entries flagged as placeholders, used by the albums
 * screen when there is no album data to show. Each entry gets a localized title from string
 * resources and its own drawable, so a Context is needed to resolve the text.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import android.content.Context
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel

internal object AlbumPlaceholderBuilder {

    /**
     * Every entry shares the id "0", so ids cannot tell them apart; the fourth constructor
     * argument runs from 0 to 3 in list order.
     */
    fun getPlaceholderAlbums(context: Context): List<AlbumModel> {
        return listOf(
            AlbumModel("0",
                context.getString(R.string.album_placeholder_1),
                "Black & Orange",
                0,
                null,
                isPlaceholder = true,
                placeholderImageId = R.drawable.ic_placeholder_album_00),
            AlbumModel("0",
                context.getString(R.string.album_placeholder_2),
                "Blue",
                1,
                null,
                isPlaceholder = true,
                placeholderImageId = R.drawable.ic_placeholder_album_01),
            AlbumModel("0",
                context.getString(R.string.album_placeholder_3),
                "Black & Orange",
                2,
                null,
                isPlaceholder = true,
                placeholderImageId = R.drawable.ic_placeholder_album_02),
            AlbumModel("0",
                context.getString(R.string.album_placeholder_4),
                "Blue",
                3,
                null,
                isPlaceholder = true,
                placeholderImageId = R.drawable.ic_placeholder_album_03)
        )
    }

}
