/*
 * Decodes a bitmap from a content Uri on the IO dispatcher and publishes it through bitmapLiveData
 * for observers. loadPicture records the Uri and launches a child coroutine of parentJob. clear
 * drops the Uri and cancels all running loads.
 */
package com.briverix.theglorioussons.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageLoaderUtil(private val contentResolver: ContentResolver) {

    /**
     * Read only when the IO block runs, and if it is null by then, null is posted to observers.
     */
    private var imageUri: Uri? = null

    private val parentJob = Job()
    /**
     * Every launch and async here becomes a child of parentJob, which lets clear cancel all of
     * them at once.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)

    private val mutableBitmapLiveData = MutableLiveData<Bitmap?>()
    val bitmapLiveData: LiveData<Bitmap?> get() = mutableBitmapLiveData

    fun loadPicture(uri: Uri) {
        imageUri = uri

        coroutineScope.launch(Dispatchers.Main) { loadPictureAsync() }
    }

    private suspend fun loadPictureAsync() {
        // Decoding runs off the main thread.
        val deferredBitmap = coroutineScope.async(Dispatchers.IO) {
            imageUri?.let {
                // API 28 and later decodes with ImageDecoder, while older versions fall back to
                // MediaStore.getBitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(contentResolver, it)
                    ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                        decoder.isMutableRequired = true
                    }
                } else {
                    MediaStore.Images.Media.getBitmap(contentResolver, it)
                }
            }
        }
        withContext(Dispatchers.Default) {
            // await suspends until decoding finishes, and postValue then delivers the bitmap to
            // observers on the main thread.
            mutableBitmapLiveData.postValue(deferredBitmap.await())
        }
    }

    fun clear() {
        imageUri = null

        // Cancels the running loads; the scope stays usable, since this loader is shared.
        parentJob.cancelChildren()
    }
}
