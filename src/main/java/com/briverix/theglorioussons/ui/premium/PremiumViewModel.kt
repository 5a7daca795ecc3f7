/*
 * Holds the premium screen's state: content fetched from the repository goes into premiumLiveData,
 * and a logout signal goes into logoutLiveData. postValue lets the fetch callback deliver from any
 * thread. The close path sets value directly, which LiveData requires on the main thread.
 */
package com.briverix.theglorioussons.ui.premium

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.PremiumRepository
import com.briverix.theglorioussons.data.model.PremiumModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.LogoutUtils

class PremiumViewModel(
    private val premiumRepository: PremiumRepository,
    private val logoutUtils: LogoutUtils
) : BaseViewModel() {

    private val _premiumLiveData: MutableLiveData<PremiumModel> = MutableLiveData()
    val premiumLiveData: LiveData<PremiumModel> = _premiumLiveData

    private val _logoutLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val logoutLiveData: LiveData<Boolean> = _logoutLiveData

    fun onInit() {
        // A null or empty list posts nothing. Only the first element is used.
        premiumRepository.fetchPremium { list ->
            list?.firstOrNull()?.let {
                _premiumLiveData.postValue(it)
            }
        }
    }

    fun onCloseButtonClicked() {
        logoutUtils.logOut()
        // Emitted only after logOut returns, so the activity navigates to login after the logout
        // call has run.
        _logoutLiveData.value = true
    }
}
