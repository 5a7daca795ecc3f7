package com.briverix.theglorioussons.util

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * This text as a square QR code of [dimensionPx] pixels, or null when it cannot be encoded.
 */
fun String.generateQrCode(dimensionPx: Int): Bitmap? = try {
    BarcodeEncoder().encodeBitmap(this, BarcodeFormat.QR_CODE, dimensionPx, dimensionPx)
} catch (e: WriterException) {
    null
} catch (e: IllegalArgumentException) {
    null
}
