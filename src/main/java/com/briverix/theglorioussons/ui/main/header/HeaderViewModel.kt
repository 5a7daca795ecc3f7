/*
 * Loads the profile shown by the header and exposes it as LiveData, and passes through the
 * repository's sync flags and the image loader's bitmap stream. getProfile branches on userId: a
 * non-empty id is fetched by id and marked public, and an empty one reads the own profile through
 * the inherited realm. Results go out with postValue, so a callback on any thread reaches
 * main-thread observers. onCleared closes realm and clears the image loader.
 */
package com.briverix.theglorioussons.ui.main.header

import android.graphics.Bitmap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.ImageLoaderUtil

class HeaderViewModel(
    private val profileRepository: ProfileRepository,
    private val imageLoaderUtil: ImageLoaderUtil
) : BaseViewModel() {

    private val mutableProfileLiveData = MutableLiveData<ProfileModel>()
    val profileLiveData: LiveData<ProfileModel> = mutableProfileLiveData
    /**
     * Holds the last posted profile; nothing in this class reads it back.
     */
    private var profile: ProfileModel? = null
    /**
     * The getter reads imageLoaderUtil.bitmapLiveData again on each access.
     */
    val pictureLiveData: LiveData<Bitmap?>
        get() = imageLoaderUtil.bitmapLiveData

    fun getIsProfileSynchronizedLiveData(): LiveData<Boolean> = profileRepository.isProfileSynchronizedLiveData

    fun getIsPublicProfileSynchronizedLiveData(): LiveData<Boolean> = profileRepository.isPublicProfileSynchronizedLiveData

    override fun onCleared() {
        super.onCleared()
        // realm is closed here, so the local branch of getProfile must not run after clearing.
        realm.close()
        imageLoaderUtil.clear()
    }

    fun getProfile(userId: String) {
        // For example, getProfile("") takes the local branch, and getProfile("x") fetches user
        // "x".
        if (!userId.equals("")) {
            profileRepository.getProfileById(userId) {
                // The model is changed before it is posted, so the fragment's isPublicProfile
                // check sees true.
                it.isPublicProfile = true
                profile = it
                mutableProfileLiveData.postValue(profile)
            }
        } else {
            profileRepository.getProfile(realm, false) {
                // A null local result posts nothing, so the header keeps its previous content.
                if (it != null) {
                    profile = it
                    mutableProfileLiveData.postValue(it)
                }
            }
        }
    }

}
