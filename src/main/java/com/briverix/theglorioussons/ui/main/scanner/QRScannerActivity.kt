/*
 * Runs a camera QR scan and returns the decoded result to the launching activity through
 * setResult, then finishes. The CaptureManager is built in onCreate and then driven by each
 * lifecycle callback. When the launching intent's merch extra is true, the raw code goes to the
 * view model, and the activity returns only when the merch LiveData emits. Otherwise the raw
 * string is returned at once. The toolbar offers a torch toggle on devices with a flash and a back
 * button.
 */
package com.briverix.theglorioussons.ui.main.scanner

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.util.decodeSingle
import com.briverix.theglorioussons.util.observeNonNull
import com.journeyapps.barcodescanner.CaptureManager

import kotlinx.android.synthetic.main.activity_scanner.*

class QRScannerActivity : BaseViewModelActivity<QRScannerViewModel>(QRScannerViewModel::class) {

    // The request codes let the caller tell passbook and merch scans apart. QR_SCANNER_RESULT is
    // the extra key for both result kinds, and IS_MERCH_SCAN_EXTRA selects the merch path.
    companion object {
        const val QR_SCANNING_PASSBOOK_REQUEST_CODE = 101
        const val QR_SCANNING_MERCH_REQUEST_CODE = 102
        const val QR_SCANNER_RESULT = "QR_SCANNER_RESULT"
        const val IS_MERCH_SCAN_EXTRA = "IS_MERCH_SCAN"
    }

    // Assigned in setupCaptureManager during onCreate, so the later lifecycle callbacks can use
    // it.
    private lateinit var captureManager: CaptureManager
    // Starts false, matching a torch that is off when the scanner opens.
    private var isFlashOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        setupActionBar()
        setClickListeners()

        // Without a camera flash the toggle icon is hidden, so the torch calls below can't be
        // reached.
        if (!hasFlash())
            qrScannerToolbarFlashIcon.visibility = View.GONE

        setupCaptureManager(savedInstanceState)
        // A missing or false merch extra routes the decoded code to the passbook path.
        qrScannerDecodedBarcodeView.decodeSingle { code: String? ->
            if (intent.hasExtra(IS_MERCH_SCAN_EXTRA) && intent.getBooleanExtra(IS_MERCH_SCAN_EXTRA, false))
                // The merch path does not finish here. The result arrives later through the
                // LiveData observed in observeMerchScannerLiveData.
                viewModel.handleMerchScannerResult(code)
            else onPassbookScannerResult(code)
        }

        // Any value delivered to this observer finishes the activity with that merch result.
        observeMerchScannerLiveData()
    }

    override fun onResume() {
        super.onResume()
        captureManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        captureManager.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The barcode view gets each key press first, and only keys it doesn't handle reach the
        // default handling.
        return qrScannerDecodedBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    private fun setupActionBar() {
        setSupportActionBar(qrScannerToolbar)
        // Hides the title and the up arrow and removes the shadow, so only the toolbar's own icons
        // show.
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)
            elevation = 0f
        }
    }

    private fun setClickListeners() {
        qrScannerToolbarFlashIcon.setOnClickListener {
            // The icon shows the action the next tap performs: flash_off while the torch is on,
            // flash_on while it is off.
            if (isFlashOn) {
                qrScannerDecodedBarcodeView.setTorchOff()
                qrScannerToolbarFlashIcon.setImageDrawable(getDrawable(R.drawable.ic_flash_on))
            } else {
                qrScannerDecodedBarcodeView.setTorchOn()
                qrScannerToolbarFlashIcon.setImageDrawable(getDrawable(R.drawable.ic_flash_off))
            }
            // Flipped after the branch, so the branch reads the state from before this tap.
            isFlashOn = !isFlashOn
        }

        qrScannerToolbarBackIcon.setOnClickListener {
            // Finishing without setResult leaves the caller with the default canceled result.
            finish()
        }
    }

    private fun hasFlash(): Boolean {
        return applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    private fun setupCaptureManager(savedInstanceState: Bundle?) {
        captureManager = CaptureManager(this, qrScannerDecodedBarcodeView)
        // Passing savedInstanceState lets the manager restore what it stored in
        // onSaveInstanceState, and decode() starts scanning.
        captureManager.initializeFromIntent(intent, savedInstanceState)
        captureManager.decode()
    }

    private fun onPassbookScannerResult(result: String?) {
        val returnIntent = Intent()
        // A null code is still returned with RESULT_OK, so the caller can receive a null extra.
        returnIntent.putExtra(QR_SCANNER_RESULT, result)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun onMerchScannerResult(result: MerchQrScannerResult) {
        val returnIntent = Intent()
        returnIntent.putExtra(QR_SCANNER_RESULT, result)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun observeMerchScannerLiveData() {
        viewModel.getMerchScannerLiveData().observeNonNull(this) {
            onMerchScannerResult(it)
        }
    }
}
