/*
 * Checks the shape of a merch QR string, asks the merchandise repository to verify it, and
 * publishes the outcome as LiveData that QRScannerActivity observes. The profile's merch count is
 * updated only on SUCCESS, before the value is posted. Empty or badly shaped codes post FAILURE
 * without any repository call.
 */
package com.briverix.theglorioussons.ui.main.scanner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.isNotNullNorEmpty

class QRScannerViewModel(
    private val merchandiseRepository: MerchandiseRepository,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    /**
     * postValue allows results coming from the repository callback to be delivered even off the
     * main thread. Outside code sees it read-only through getMerchScannerLiveData.
     */
    private val _merchScannerLiveData = MutableLiveData<MerchQrScannerResult>()
    fun getMerchScannerLiveData(): LiveData<MerchQrScannerResult> = _merchScannerLiveData

    // a valid QR code holds exactly two parts separated by "-"
    fun handleMerchScannerResult(scannerResult: String?) {
        if (scannerResult.isNotNullNorEmpty()) {
            // The !! holds because the check above rules out null. Example: "A-B" splits to [A,
            // B], while "A-B-C" gives three parts and "AB" gives one, and both of those post
            // FAILURE.
            val merchQrData: List<String> = scannerResult!!.split("-")
            if (merchQrData.isNotEmpty() && merchQrData.size == 2) {
                val product = merchQrData.first()
                val merchandise = merchQrData[1]

                // The first part is passed as product and the second as merchandise.
                merchandiseRepository.fetchMerchQrData(product, merchandise) {
                    if (it == MerchQrScannerResult.SUCCESS)
                        // The count update is requested before posting, so the activity finishes
                        // only after that call has been made.
                        profileRepository.updateMerchCount(product)
                    _merchScannerLiveData.postValue(it)
                }
            } else _merchScannerLiveData.postValue(MerchQrScannerResult.FAILURE)
        } else _merchScannerLiveData.postValue(MerchQrScannerResult.FAILURE)
    }
}
