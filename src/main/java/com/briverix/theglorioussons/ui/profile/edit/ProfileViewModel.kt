/*
 * Backs a profile editing screen by loading the stored profile, validating and saving edits, and
 * reporting progress and results through LiveData streams. getProfile caches the loaded profile,
 * and checkIfProfileFieldChanged compares each edited value against it, keeping one changed flag
 * per field so the screen learns whether anything differs. onConfirmIconClicked checks the name
 * and email first, then the username through an asynchronous repository call. It then reloads the
 * profile, applies the edits, and saves either the data alone or the data together with a new
 * picture. After a successful save it rewrites this user's name and photo attributes on each
 * subscribed chat channel.
 */
package com.briverix.theglorioussons.ui.profile.edit

import android.graphics.Bitmap
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.ProfileDataField
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.CreateAccountResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.ImageLoaderUtil
import com.briverix.theglorioussons.util.LogoutUtils
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

/**
 * Receives all collaborators through the constructor; `realm` is inherited from BaseViewModel and
 * is used by most repository calls here.
 */
class ProfileViewModel(
        private val profileRepository: ProfileRepository,
        private val imageLoaderUtil: ImageLoaderUtil,
        private val blackBoxChatClient: BlackBoxChatClient,
        private val gsonUtils: GsonUtils,
        private val logoutUtils: LogoutUtils
) :
        BaseViewModel() {


    /**
     * Set only by getProfile. While it is null, checkIfProfileFieldChanged does nothing and
     * returns null.
     */
    private var profile : ProfileModel? = null
    /**
     * One flag per ProfileDataField, indexed by ordinal, so its size must exceed the largest
     * ordinal.
     */
    private val isFieldChangedList : MutableList<Boolean> = MutableList(PROFILE_FIELDS_COUNT){ false }
    private val mutableProfileLiveData = MutableLiveData<ProfileModel>()
    private val mutableProfileUpdatedLiveData = MutableLiveData<SingleEvent<Outcome<Boolean>>>()
    private val mutableQrCodeLiveData = MutableLiveData<CreateAccountResponse>()
    private val mutableProfileFieldsChangedLiveData = MutableLiveData<Boolean>()
    private val mutableLogoutLiveData = MutableLiveData<Boolean>()


    /**
     * Closes the inherited realm after the base cleanup and releases the image loader, so no
     * repository call using realm should run after this.
     */
    override fun onCleared() {
        super.onCleared()
        realm.close()
        imageLoaderUtil.clear()
    }

    fun getProfile() {
        // A null profile is ignored, so profileLiveData keeps its previous value and the cached
        // profile stays unchanged.
        profileRepository.getProfile(realm, false) { profile ->
            profile?.let { p ->
                this.profile = p
                mutableProfileLiveData.postValue(p)
            }
        }
    }

    fun loadPictureFromStorage(uri: Uri) {
        imageLoaderUtil.loadPicture(uri)
        // Passes an empty string because the PHOTO case treats empty data as changed, which marks
        // the picture as edited.
        checkIfProfileFieldChanged("", ProfileDataField.PHOTO)
    }

    /**
     * Check that the username is not empty and not already taken
     *
     */
    private fun isUsernameValid(username: String, onResult: (ProfileInvalidDataField?) -> Unit){
        profileRepository.getUsernames{ usernames ->
            when {
                // The empty check runs only after usernames are fetched. A null username list
                // counts as no conflict.
                username.isNotEmpty() -> {
                    if (usernames != null && usernames.contains(username)) {
                        onResult(ProfileInvalidDataField.INVALID_USERNAME)
                        return@getUsernames
                    }
                    onResult(null)
                }
                else -> onResult(ProfileInvalidDataField.INVALID_EMPTY_USERNAME)
            }
        }
    }

    private fun isValidEmail(email: String): Boolean {
        return email.isNotEmpty() && !email.isBlank() && !email.contains("+") && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun isNameValid(name: String): Boolean {
        return name.isNotEmpty() && !name.isBlank()
    }

    fun onConfirmIconClicked(name: String, username: String, email: String, street: String, city: String, postalCode: String, country: String, dob: String, photoPath: Uri?, profileExtension: String?) {
        // Posts loading first, and each early return below replaces it with a failure outcome.
        mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.loading(true))

        if (!isNameValid(name)) {
            mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.failure(ProfileInvalidDataField.INVALID_NAME))
            return
        }

        if (!isValidEmail(email)) {
            mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.failure(ProfileInvalidDataField.INVALID_EMAIL))
            return
        }

        // Name and email are checked synchronously before this asynchronous username check, so
        // those failures are reported without a repository round trip.
        isUsernameValid(username) { invalidResult ->
            if (invalidResult != null) {
                // isUsernameValid only ever delivers these two values or null, so the else branch
                // does nothing.
                when(invalidResult){
                    ProfileInvalidDataField.INVALID_USERNAME -> {
                        mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.failure(ProfileInvalidDataField.INVALID_USERNAME))
                        return@isUsernameValid
                    }
                    ProfileInvalidDataField.INVALID_EMPTY_USERNAME -> {
                        mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.failure(ProfileInvalidDataField.INVALID_EMPTY_USERNAME))
                        return@isUsernameValid
                    }
                    else -> {}
                }
            }
            // Edits a freshly fetched profile object rather than the cached `profile` field.
            profileRepository.getProfile(realm, false) { profile ->
                profile?.let { p ->
                    p.name = name
                    p.username = username
                    p.email = email
                    // Blank optional inputs are stored as null, so a street of "   " clears the
                    // street.
                    p.location = if (street.isNotEmpty() && !street.isBlank()) street else null
                    p.city = if (city.isNotEmpty() && !city.isBlank()) city else null
                    p.postalCode = if (postalCode.isNotEmpty() && !postalCode.isBlank()) postalCode else null
                    p.country = if (country.isNotEmpty() && !country.isBlank()) country else null
                    p.dateOfBirth = if (dob.isNotEmpty() && !dob.isBlank()) dob else null


                    //Update only user data without photo
                    if (photoPath == null || profileExtension == null) {
                        // On failure only loading(false) is posted, so observers see loading stop
                        // without a success event.
                        profileRepository.updateUserAccount(realm, p, onFailure = {
                            mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.loading(false))
                        }) {
                            mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.success(true))
                            updateChatChannels()
                        }
                        return@let
                    }

                    //Update profile picture separately
                    val newPath = "$PROFILE_PICTURE_PATH${p.id}_${System.currentTimeMillis()}.$profileExtension"
                    p.photoPath = newPath
                    // The photo path is set on the profile before this call, so the saved record
                    // and the uploaded file share newPath.
                    profileRepository.updateProfilePicture(realm, p, photoPath, newPath, onFailure = {
                        mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.loading(false))
                    }) {
                        mutableProfileUpdatedLiveData.value = SingleEvent(Outcome.success(true))
                        updateChatChannels()
                    }
                }
            }
        }
    }

    /**
     * Uses the getProfile overload without realm. This runs only after a successful save, so it
     * sees the newly stored name and photo.
     */
    private fun updateChatChannels() {
        profileRepository.getProfile{ profile ->
            profile?.let { p ->
                val name = p.name
                val userId = p.id
                // Channels are updated only when both name and id are known, because the id forms
                // the attribute keys.
                if (name != null && userId != null) {
                    val channels = blackBoxChatClient.getSubscribedChannels()
                    channels?.forEach { channel ->
                        var data: HashMap<String, String>? = null
                        channel?.let {
                            channel.attributes?.let { a -> gsonUtils.getChannelAttributes(a, userId) { d -> data = d } }
                        }

                        data?.let { attributes ->
                            if (attributes.size >= 4) {
                                // Keys are id-prefixed, so for user "u1" this writes "u1-name".
                                attributes["$userId-$NAME"] = name
                                // A missing photo is written as an empty string rather than
                                // dropping the key.
                                attributes["$userId-$PHOTO"] = p.photoPath ?: ""
                                val json = gsonUtils.getChannelAttributesAsJson(attributes)
                                json?.let { j -> channel?.setAttributes(j, ChatStatusListener()) }
                            }
                        }
                    }
                }
            }
        }
    }

    fun updateQRCode(qrCode: String) {
        // Looks up the stored profile and, if one exists, sends the new QR code and posts the
        // repository's response to qrCodeLiveData.
        profileRepository.getProfile(realm, false) { profile ->
            profile?.let { p ->
                profileRepository.updateUserQR(realm, p, qrCode) { response ->
                    mutableQrCodeLiveData.value = response
                }
            }
        }

    }

    /**
     * Returns the shared changed-state LiveData after updating it, or null when no profile is
     * cached or data is null, in which case no flag changes.
     */
    fun checkIfProfileFieldChanged(data: String?, type: ProfileDataField): MutableLiveData<Boolean>? {
        profile?.let { profile ->
            data?.let {d ->
                val hasChanged = when(type){
                    // For PHOTO and QR_CODE, empty data means changed, so calling with any
                    // non-empty string clears that flag.
                    ProfileDataField.PHOTO -> (d.isEmpty())
                    ProfileDataField.NAME -> checkFieldChangedWithProfileData(d, profile.name)
                    ProfileDataField.USERNAME -> checkFieldChangedWithProfileData(d, profile.username)
                    ProfileDataField.EMAIL -> checkFieldChangedWithProfileData(d, profile.email)
                    ProfileDataField.STREET -> checkFieldChangedWithProfileData(d, profile.location)
                    ProfileDataField.CITY -> checkFieldChangedWithProfileData(d, profile.city)
                    ProfileDataField.POSTAL_CODE -> checkFieldChangedWithProfileData(d, profile.postalCode)
                    ProfileDataField.COUNTRY -> checkFieldChangedWithProfileData(d, profile.country)
                    ProfileDataField.DATE_OF_BIRTH -> checkFieldChangedWithProfileData(d, profile.dateOfBirth)
                    ProfileDataField.QR_CODE -> d.isEmpty()
                }
                // Records only this field's state. The loop below combines it with the flags set
                // earlier for other fields.
                isFieldChangedList[type.ordinal] = hasChanged
                var hasChangedField = false
                // Acts as a logical OR over all flags. For example, if NAME is true and everything
                // else is false, the result is true.
                isFieldChangedList.forEach {
                    if(hasChangedField || it){
                        hasChangedField = true
                    }
                }
                mutableProfileFieldsChangedLiveData.value  = hasChangedField
                return mutableProfileFieldsChangedLiveData
            }
        }
        return null
    }

    fun logout() {
        // Delegates the sign-out to logoutUtils, then emits true so the screen can react.
        logoutUtils.logOut()
        mutableLogoutLiveData.value = true
    }

    val profileLiveData: LiveData<ProfileModel>
        get() = mutableProfileLiveData

    val profileUpdatedLiveData: LiveData<SingleEvent<Outcome<Boolean>>>
        get() = mutableProfileUpdatedLiveData

    val qrCodeLiveData: LiveData<CreateAccountResponse>
        get() = mutableQrCodeLiveData

    fun getProfileFieldsChangedLiveData(): LiveData<Boolean> {
            return mutableProfileFieldsChangedLiveData
    }

    fun getLogoutLiveData(): LiveData<Boolean> {
        return mutableLogoutLiveData
    }

    val pictureLiveData: LiveData<Bitmap?>
        get() = imageLoaderUtil.bitmapLiveData

    /**
     * Exposes the repository's LiveData directly instead of copying it into a field of this class.
     */
    fun getIsProfileSynchronizedLiveData(): LiveData<Boolean> {
        return profileRepository.isProfileSynchronizedLiveData
    }

    /**
     * Treats stored null and blank input as equal. Stored "Ann" with input "Ann " is changed;
     * stored null with input "" is unchanged.
     */
    private fun checkFieldChangedWithProfileData(field: String, profileField: String?): Boolean {
        return if (profileField != null) {
            field != profileField
        } else {
            field.isNotEmpty() && !field.isBlank()
        }
    }


    companion object {
        /**
         * Matches the 10 ProfileDataField cases handled in checkIfProfileFieldChanged.
         */
        private const val PROFILE_FIELDS_COUNT = 10
        /**
         * NAME and PHOTO are the key suffixes used in chat channel attributes.
         */
        private const val NAME = "name"
        private const val PHOTO = "photo"
        private const val PROFILE_PICTURE_PATH = "profiles/"
    }
}
