/*
 * Tests QRScannerActivity without a real camera, with the camera permission granted and the flash
 * feature set per test. decode pushes a result straight into BarcodeView's handler, so the
 * activity's callback runs as it would after a decoded frame. A plain scan returns the text with
 * RESULT_OK and finishes. A merch scan checks the code against Firestore and returns a
 * MerchQrScannerResult.
 */
package com.briverix.theglorioussons.ui.main.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.view.View
import android.widget.ImageView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QRScannerTest {

    @After
    fun tearDown() = stopKoin()

    private fun open(flash: Boolean, merch: Boolean? = null): QRScannerActivity {
        val app = RuntimeEnvironment.getApplication()
        // Granted before the build, so the activity has the permission from its first check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The flash feature decides whether the torch icon shows.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
        val intent = Intent().setClassName(app.packageName, QRScannerActivity::class.java.name)
        // The merch extra is added only when a value is given, so a plain scan carries no such
        // extra.
        merch?.let { intent.putExtra(QRScannerActivity.IS_MERCH_SCAN_EXTRA, it) }
        return Robolectric.buildActivity(QRScannerActivity::class.java, intent).setup().get()
    }

    /** What zxing's decoder thread does with a decoded frame: it sends the result to the view's handler. */
    private fun QRScannerActivity.decode(text: String) {
        val barcodeView = findViewById<BarcodeView>(R.id.zxing_barcode_surface)
        // resultHandler is not public in BarcodeView, so reflection reads it; the message below
        // carries the BarcodeResult as its object.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }
            .get(barcodeView) as Handler
        // zxing_decode_succeeded is the message id for a decoded frame; null raw bytes and result
        // points are enough for a text result.
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        TestBackend.idle()
    }

    @Test
    fun scannedCodeIsReturnedAsText() {
        val scanner = open(flash = false)
        // With no flash the torch icon is hidden.
        assertEquals(View.GONE, scanner.findViewById<View>(R.id.qrScannerToolbarFlashIcon).visibility)
        scanner.decode("INVITE-9")
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("INVITE-9", shadowOf(scanner).resultIntent.getStringExtra(QRScannerActivity.QR_SCANNER_RESULT))
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun torchTogglesOnlyWithAFlashAndBackCloses() {
        val scanner = open(flash = true)
        val torch = scanner.findViewById<ImageView>(R.id.qrScannerToolbarFlashIcon)
        assertEquals(View.VISIBLE, torch.visibility)
        // Each click swaps the icon: the first shows ic_flash_off, the second ic_flash_on.
        torch.performClick()
        assertEquals(R.drawable.ic_flash_off, shadowOf(torch.drawable).createdFromResId)
        torch.performClick()
        assertEquals(R.drawable.ic_flash_on, shadowOf(torch.drawable).createdFromResId)
        scanner.findViewById<View>(R.id.qrScannerToolbarBackIcon).performClick()
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun merchScanReturnsTheValidationResult() {
        // The stored, unvalidated code that "shirt-s1" is expected to match and return SUCCESS
        // for; "no-dash" matches no stored code and gets FAILURE.
        FirebaseFirestore.getInstance().collection("merch").document("shirt").collection("qrcodes").document("s1")
            .set(mapOf("validated" to false), SetOptions.merge())
        val results = listOf("shirt-s1", "no-dash").map { code ->
            open(flash = false, merch = true).let {
                it.decode(code)
                // Validation finishes later, so the test waits for the activity to finish before
                // reading its result intent.
                TestBackend.awaitIdle { it.isFinishing }
                shadowOf(it).resultIntent.getSerializableExtra(QRScannerActivity.QR_SCANNER_RESULT)
            }
        }
        assertEquals(listOf(MerchQrScannerResult.SUCCESS,
            MerchQrScannerResult.FAILURE), results)
    }
}
