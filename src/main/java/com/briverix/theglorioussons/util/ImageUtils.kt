/*
 * Flattens a bitmap onto a white background, writes it as PNG to cache/images/image.png, and
 * returns a content Uri for that file from FileProvider. Each call overwrites the same file.
 */
package com.briverix.theglorioussons.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

fun getBitmapUriFromStamp(image: Bitmap, context: Context): Uri {
    val fileDirectory = File(context.cacheDir, "images")
    fileDirectory.mkdirs()

    val newImage = Bitmap.createBitmap(image.width, image.height, image.config)
    // The white fill means transparent pixels in the source come out white in the saved PNG.
    newImage.eraseColor(Color.WHITE)
    val canvas = Canvas(newImage)

    canvas.drawBitmap(image, 0f, 0f, null)
    val stream = FileOutputStream("$fileDirectory/image.png")
    // PNG is lossless, so the quality value 100 has no effect on the output.
    newImage.compress(Bitmap.CompressFormat.PNG, 100, stream)
    stream.close()

    return FileProvider.getUriForFile(
            context,
            "com.briverix.theglorioussons.fileprovider",
            File(fileDirectory, "image.png")
    )
}
