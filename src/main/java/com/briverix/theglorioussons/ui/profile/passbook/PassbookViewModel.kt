/*
 * Produces a QR code bitmap for the signed-in user and publishes it through LiveData. generateQR
 * first reuses a cached bitmap. Otherwise it reads the Firebase user id and the stored profile,
 * encodes the profile's QR text or the id on a background dispatcher, and caches the result. A
 * missing user is reported through a separate flag. Clearing the view model cancels pending
 * generation and closes the realm.
 */
package com.briverix.theglorioussons.ui.profile.passbook

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.generateQrCode
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PassbookViewModel(private val profileRepository: ProfileRepository):BaseViewModel() {

    private var qrBitmap: Bitmap? = null
    private val parentJob = Job()
    /**
     * Every launch in this class goes through this scope, so cancelling parentJob in onCleared
     * stops any QR generation still running.
     */
    internal val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)

    private val _qrGenerationLiveData = MutableLiveData<Bitmap>()
    val qrGenerationLiveData:LiveData<Bitmap>
    get() = _qrGenerationLiveData

    private val _loginDataNotAvailableLiveData = MutableLiveData<Boolean>()
    val loginDataNotAvailableLiveData:LiveData<Boolean>
        get() = _loginDataNotAvailableLiveData

    override fun onCleared() {
        super.onCleared()
        qrBitmap = null
        parentJob.cancel()
        realm.close()
    }

    fun generateQR(dimensionPx: Int){

        // The cached bitmap keeps the size from the call that built it, so a later dimensionPx is
        // not applied.
        if(qrBitmap != null) {
            _qrGenerationLiveData.postValue(qrBitmap)
            return
        }
        // Without a stored QR code the user id is encoded instead
        with(FirebaseAuth.getInstance().currentUser?.uid){

            this?.let { uid ->
                profileRepository.getProfile(realm,false) { profile ->
                    if(profile?.qrCode.isNullOrEmpty()) {
                        coroutineScope.launch(Dispatchers.Main){
                            generateQrBitmap(uid, dimensionPx)
                        }
                    } else {
                        profile?.qrCode?.let { qrCode ->
                            coroutineScope.launch(Dispatchers.Main){
                                generateQrBitmap(qrCode, dimensionPx)
                            }
                        }
                    }
                }
            } ?: run {
                // With no signed-in user, observers get true here and no bitmap is posted.
                _loginDataNotAvailableLiveData.postValue(true)
            }
        }
    }

    private suspend fun generateQrBitmap(qrText: String, dimensionPx: Int) {
        withContext(Dispatchers.Default) {
            qrBitmap = qrText.generateQrCode(dimensionPx)
            // postValue is used because this block runs off the main thread on
            // Dispatchers.Default.
            _qrGenerationLiveData.postValue(qrBitmap)
        }
    }
}
