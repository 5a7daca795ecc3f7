/*
 * Keeps a user's profile in step between Firebase (Auth, the profile and QR code stores, Storage)
 * and a local Realm copy. Write paths go to Firebase first and touch Realm only inside the success
 * callback, then report back through onResult, onSuccess or onFailure lambdas rather than return
 * values. Read paths prefer the Realm copy and fall back to Firebase for the signed-in user. The
 * two sync methods pull a remote profile, resolve its photo download URL when a storage path is
 * set, store it in Realm and post true to one of two LiveData flags. Private helpers convert
 * between ProfileModel and ProfileRealm, including merch entries held as "id"/"count" maps.
 */
package com.briverix.theglorioussons.data

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.local.model.MerchMapRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.local.service.ProfileRealmService
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.FirebaseProfileManager
import com.briverix.theglorioussons.data.remote.FirebaseQRCodesManager
import com.briverix.theglorioussons.data.remote.response.CreateAccountResponse
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FirebaseStorage
import io.realm.Realm
import java.util.Locale
import kotlin.random.Random

/**
 * Apart from the two sync flags it holds no profile state; every call works on the Realm passed in
 * and the three injected services.
 */
class ProfileRepository(
        private val firebaseProfileManager: FirebaseProfileManager,
        private val firebaseQRCodesManager: FirebaseQRCodesManager,
        private val profileRealmService: ProfileRealmService) {

    /**
     * Set to true only by syncProfileData after the fetched profile is written to Realm; nothing
     * here ever sets it back to false.
     */
    private val isProfileSynchronizedMutableLiveData = MutableLiveData<Boolean>()
    val isProfileSynchronizedLiveData: LiveData<Boolean>
        get() = isProfileSynchronizedMutableLiveData


    /**
     * The public-profile counterpart of the flag above, set only by syncPublicProfileData.
     */
    private val isPublicProfileSynchronizedMutableLiveData = MutableLiveData<Boolean>()
    val isPublicProfileSynchronizedLiveData: LiveData<Boolean>
        get() = isPublicProfileSynchronizedMutableLiveData

    /**
     * Email and password sign-up: the QR code is looked up, an unused one allows a new Firebase
     * Auth user, the auth uid becomes profile.id, the profile is saved remotely, then stored in
     * Realm and the code marked used before OK is reported. Any failure along the way ends in a
     * single onResult with the matching state.
     */
    fun saveUserAccount(realm: Realm, profile: ProfileModel, password: String, onResult: (response: CreateAccountResponse) -> Unit) {
        //check qr code first
        val qrCode = profile.qrCode

        // A null qrCode skips the whole flow, so onResult is never called; an empty string still
        // goes through the lookup below.
        if (qrCode != null) {
            firebaseQRCodesManager.getQRCode(qrCode) { qrCodeModel ->
                if (qrCodeModel != null) {
                    //check if qr code was used before
                    if (qrCodeModel.used) {
                        // A used code stops here before any Auth account is created.
                        onResult.invoke(CreateAccountResponse(CreateAccountState.QR_USED, null))
                    } else {

                        //create account with email and password and set uid
                        val mAuth = FirebaseAuth.getInstance()
                        // profile.email must be set; the !! throws otherwise.
                        mAuth.createUserWithEmailAndPassword(profile.email!!, password)
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        //new account created
                                        profile.id = mAuth.currentUser?.uid
                                        //save account details
                                        firebaseProfileManager.saveAccount(profile,
                                                {
                                                    //success response
                                                    //save data locally on realm
                                                    profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(profile))

                                                    //set qr code as used (if not empty ofc)
                                                    if (qrCode != "") {
                                                        // The code is marked used only after both the remote
                                                        // save and the Realm write, and OK is reported
                                                        // without waiting for this update's result.
                                                        firebaseQRCodesManager.updateQRCode(qrCode, true)
                                                    }

                                                    // Reached only on the success path, so Realm and the
                                                    // remote profile both hold the new account at this
                                                    // point.
                                                    onResult.invoke(CreateAccountResponse(CreateAccountState.OK, null))
                                                }, {
                                            //failure response
                                            onResult.invoke(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it?.message))
                                        })
                                    } else {
                                        //something went wrong
                                        onResult.invoke(
                                                CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, task.exception?.message)
                                        )
                                    }
                                }
                    }
                } else {
                    // The lookup found no matching code, so nothing is created.
                    onResult.invoke(
                            CreateAccountResponse(CreateAccountState.QR_NOT_FOUND, null)
                    )
                }
            }
        }
    }

    /**
     * Used for an already authenticated FirebaseUser: if no remote profile exists one is built
     * from the user's display name and email, with an empty qrCode and a generated username,
     * otherwise the fetched profile is written back unchanged. In both branches the remote write
     * comes first and Realm is updated only on success.
     */
    fun saveUserAccount(realm: Realm, user: FirebaseUser, onResult: (response: CreateAccountResponse) -> Unit) {
        //This will create a profile for the user if not present
        firebaseProfileManager.fetchProfile(user.uid) { profileModel ->
            if (profileModel == null) {
                //new profile needed
                val newProfile = ProfileModel(
                        name = user.displayName,
                        username = generateUsername(user.displayName),
                        email = user.email,
                        qrCode = "",
                        isNewsChecked = null,
                        id = user.uid,
                        photoPath = null,
                        location = null,
                        city = null,
                        postalCode = null
                )

                // New profiles go through updateUserAccount here, not saveAccount as in the email
                // sign-up path.
                firebaseProfileManager.updateUserAccount(
                        newProfile, {
                    //success response
                    //save data locally on realm
                    profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(newProfile))

                    onResult.invoke(CreateAccountResponse(CreateAccountState.OK, null))
                }, {
                    onResult.invoke(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it?.message))
                })
            } else {
                //update existing profile
                firebaseProfileManager.updateUserAccount(
                        profileModel, {
                    //success response
                    //save data locally on realm
                    profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(profileModel))

                    onResult.invoke(CreateAccountResponse(CreateAccountState.OK, null))
                }, {
                    onResult.invoke(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it?.message))
                })
            }
        }
    }

    /**
     * Swaps the profile's QR code for a new one: the new code must exist and be unused, then the
     * profile is saved remotely and in Realm, the old code is released and the new one marked
     * used.
     */
    fun updateUserQR(realm: Realm, profile: ProfileModel, qrCode: String, onResult: (response: CreateAccountResponse) -> Unit) {
        //check qr code first
        firebaseQRCodesManager.getQRCode(qrCode) { qrCodeModel ->
            if (qrCodeModel != null) {
                //check if qr code was used before
                if (qrCodeModel.used) {
                    onResult.invoke(CreateAccountResponse(CreateAccountState.QR_USED, null))
                } else {

                    //set qr code as used (if not empty ofc)
                    if (qrCode != "") {
                        // The profile must already carry a code; the !! throws on null.
                        // profile.qrCode is changed on the passed object before the save and stays
                        // changed if the save fails.
                        val oldQrCode = profile.qrCode!!

                        //update qr from user
                        profile.qrCode = qrCode

                        // Both QR updates are fired, without waiting for either result, only once
                        // the remote profile update succeeds, so a failed update leaves both codes
                        // as they were. When qrCode is "", onResult is never invoked.
                        updateUserAccount(realm, profile, onFailure = {
                            onResult.invoke(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, null))
                        }) {
                            //release old qr
                            firebaseQRCodesManager.updateQRCode(oldQrCode, false)
                            //set new qr as used
                            firebaseQRCodesManager.updateQRCode(qrCode, true)

                            onResult.invoke(CreateAccountResponse(CreateAccountState.OK, null))
                        }
                    }
                }
            } else {
                onResult.invoke(CreateAccountResponse(CreateAccountState.QR_NOT_FOUND, null))
            }
        }
    }

    /**
     * Remote write first, then the Realm copy is replaced from the same model, so Realm reflects
     * only saves Firebase accepted.
     */
    fun updateUserAccount(realm: Realm, profile: ProfileModel, onFailure: () -> Unit = {}, onSuccess: () -> Unit) {
        //update data in Firebase and in Realm
        firebaseProfileManager.updateUserAccount(
                profile, {
            //success response
            //update data locally on realm

            profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(profile))

            // On failure onFailure is invoked instead; callers that pass none get no signal.
            onSuccess.invoke()
        }, {
            //something went wrong
            onFailure.invoke()
        })
    }

    /**
     * Uploads the file at filePath to storagePath, records the path and the value returned by the
     * upload as photoPath and photoUrl, then saves the whole profile. onFailure can therefore come
     * from either the upload or the profile save.
     */
    fun updateProfilePicture(realm: Realm, profile: ProfileModel, filePath: Uri, storagePath: String, onFailure: () -> Unit = {}, onSuccess: () -> Unit) {
        //update data in Firebase and in Realm

        firebaseProfileManager.updateProfilePicture(
                filePath, storagePath, {
            profile.photoPath = storagePath
            profile.photoUrl = it

            // Passing the same callbacks on means the caller hears once, after the profile save,
            // not after the upload.
            updateUserAccount(realm, profile, onFailure, onSuccess)
        }, {
            // An upload failure leaves profile.photoPath and photoUrl unchanged.
            onFailure.invoke()
        })
    }

    /**
     * Reads the local copy selected by isPublicProfile; only the user's own profile falls back to
     * Firebase, and a profile fetched that way is returned but not written to Realm.
     */
    fun getProfile(realm: Realm, isPublicProfile: Boolean, onResult: (ProfileModel?) -> Unit) {
        //offline mode
        if (isPublicProfile) {
            val profileRealm = profileRealmService.getProfile(realm, true)

            // With no local public profile the callback is never invoked, not even with null.
            if (profileRealm != null) {
                onResult.invoke(profileRealmToUiModel(profileRealm))
            }

        } else {
            val profileRealm = profileRealmService.getProfile(realm, false)

            if (profileRealm != null) {
                val profileModel = profileRealmToUiModel(profileRealm)
                onResult.invoke(profileModel)
            } else {
                //online mode
                val user = FirebaseAuth.getInstance().currentUser
                // Falls back to the profile of whoever is signed in; with no signed-in user the
                // caller gets null.
                if (user != null && user.uid != null) {
                    //call firebase
                    firebaseProfileManager.fetchProfile(user.uid) { profile ->
                        onResult.invoke(profile)
                    }
                } else {
                    onResult.invoke(null)
                }
            }
        }
    }

    /**
     * Always fetches remotely for the signed-in user; with no user or no profile found the
     * callback is never invoked, and Realm is neither read nor written.
     */
    fun getProfile(onResult: (ProfileModel) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null && user.uid != null) {
            //call firebase
            firebaseProfileManager.fetchProfile(user.uid) { profile ->
                if (profile != null) {
                    onResult.invoke(profile)
                }
            }
        }
    }

    /**
     * A null id or a missing profile means onResult is never called.
     */
    fun getProfileById(id: String?, onResult: (ProfileModel) -> Unit) {

        if (id != null) {
            //call firebase
            firebaseProfileManager.fetchProfile(id) { profile ->
                if (profile != null) {
                    onResult.invoke(profile)
                }
            }
        }
    }

    /**
     * Fetches another user's profile, marks it public and stores it in Realm, setting the public
     * sync flag once the write is done.
     */
    fun syncPublicProfileData(realm: Realm, userId: String) {
        firebaseProfileManager.fetchProfile(userId) {
            if (it != null) {
                // Set on the fetched model before conversion, so the stored record carries
                // isPublicProfile = true; the same flag is what getProfile and deleteProfile take.
                it.isPublicProfile = true
                if (it.photoPath.isNotNullNorEmpty()) {
                    val firebaseStorage = FirebaseStorage.getInstance()
                    val storageRef = firebaseStorage.reference.child(it.photoPath!!)
                    // Only a success listener is attached: if the download URL cannot be resolved,
                    // nothing is written and the flag is not set.
                    storageRef.downloadUrl.addOnSuccessListener { photoUrl ->
                        //update realm
                        it.photoUrl = photoUrl.toString()
                        profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(it))
                        this.isPublicProfileSynchronizedMutableLiveData.value = true
                    }
                } else {
                    //update realm
                    profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(it))
                    this.isPublicProfileSynchronizedMutableLiveData.value = true

                }
            }
        }
    }

    /**
     * Returns whatever the Realm service reports for the record chosen by isPublicProfile.
     */
    fun deleteProfile(realm: Realm, isPublicProfile: Boolean): Boolean {
        return profileRealmService.deleteProfile(realm, isPublicProfile)
    }

    /**
     * Same flow as syncPublicProfileData, but isPublicProfile is left as fetched and the
     * own-profile flag is the one set.
     */
    fun syncProfileData(realm: Realm, userId: String) {
        firebaseProfileManager.fetchProfile(userId) {
            if (it != null) {
                if (it.photoPath.isNotNullNorEmpty()) {
                    val firebaseStorage = FirebaseStorage.getInstance()
                    val storageRef = firebaseStorage.reference.child(it.photoPath!!)
                    // As in the public sync, a failed URL lookup leaves Realm and the flag
                    // untouched.
                    storageRef.downloadUrl.addOnSuccessListener { photoUrl ->
                        //update realm
                        it.photoUrl = photoUrl.toString()
                        profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(it))
                        this.isProfileSynchronizedMutableLiveData.value = true
                    }
                } else {
                    //update realm
                    profileRealmService.addOrUpdateProfile(realm, profileModelToRealmModel(it))
                    this.isProfileSynchronizedMutableLiveData.value = true

                }
            }
        }
    }

    /**
     * Thin pass-through; a null list from the manager reaches the caller as is.
     */
    fun getUsernameAndProfilePicture(usersIdList: List<String>, onResult: (otherUsersProfileList: List<MemberModel>?) -> Unit) {
        firebaseProfileManager.fetchUsernameAndProfilePicture(usersIdList) { otherUsersProfileList ->
            onResult.invoke(otherUsersProfileList)
        }
    }

    /**
     * Thin pass-through to the manager's username fetch.
     */
    fun getUsernames(onResult: (usernames: List<String>?) -> Unit) {
        firebaseProfileManager.fetchOthersUsername { usernames ->
            onResult.invoke(usernames)
        }
    }

    //generates a username from the display name, or a random one if there is none
    internal fun generateUsername(displayName: String?): String {

        // No name gives "user." plus five random characters, for example "user.k3x9a".
        if (displayName.isNullOrEmpty()) {
            return randomStringGenerator("user.", 6)
        }

        // Lowercases with the default locale and turns only spaces into dots, then adds a dot and
        // three random characters: "Blue Fox" becomes, for example, "blue.fox.q7m". Other
        // characters are kept as they are.
        return displayName.toLowerCase(Locale.getDefault()).replace(" ", ".") +
                randomStringGenerator(".", 4)
    }


    //appends length - 1 random lowercase letters or digits to the tag
    private fun randomStringGenerator(tag: String, length: Int): String {
        // 26 lowercase letters plus 10 digits, 36 characters in all.
        val charPool: List<Char> = ('a'..'z') + ('0'..'9')
        // 1 until length yields length - 1 draws, and joinToString uses the tag as prefix:
        // ("user.", 6) gives the tag followed by 5 characters.
        return (1 until length)
                .map { Random.nextInt(0, charPool.size).let { charPool[it] } }
                .joinToString("", tag)
    }

    /**
     * Pass-through; nothing is changed in Realm here.
     */
    fun updateMerchCount(merchId: String) {
        firebaseProfileManager.updateMerchCount(merchId)
    }

    /**
     * Each merch map must hold a String under "id" and a Long under "count";
     * merchHashMapToRealmMap's casts throw otherwise.
     */
    internal fun profileModelToRealmModel(profile: ProfileModel): ProfileRealm{
        val list: MutableList<MerchMapRealm> = ArrayList()
        profile.merchIds.let {
            it.forEach { merchMap ->
                list.add(merchHashMapToRealmMap(merchMap))
            }
        }
        // Arguments are positional, so their order must match ProfileRealm's constructor;
        // reordering fields there without updating this call would silently store values in the
        // wrong fields.
        return ProfileRealm(
                profile.id,
                profile.email,
                profile.qrCode,
                profile.isNewsChecked,
                profile.photoPath,
                profile.photoUrl,
                profile.name,
                profile.username,
                profile.location,
                profile.city,
                profile.postalCode,
                profile.country,
                profile.dateOfBirth,
                profile.nextReward,
                profile.nrOfAlbums,
                profile.nrOfConcerts,
                profile.nrOfMerchs,
                profile.nrOfRewards,
                profile.nrOfStamps,
                profile.rewardIds,
                profile.concertIds,
                profile.albumIds,
                profile.stampIds,
                list,
                profile.verified,
                profile.isAdmin,
                profile.isPublicProfile
        )
    }

    /**
     * Copies each id list from the Realm record into a new MutableList, so the returned model
     * holds its own lists.
     */
    private fun profileRealmToUiModel(profileRealm: ProfileRealm): ProfileModel{
        val rewardsIds = mutableListOf<String>()
        rewardsIds.addAll(profileRealm.rewardIds)
        val concertIds = mutableListOf<String>()
        concertIds.addAll(profileRealm.concertIds)
        val albumIds = mutableListOf<String>()
        albumIds.addAll(profileRealm.albumIds)
        val stampsIds = mutableListOf<String>()
        stampsIds.addAll(profileRealm.stampIds)
        val merchIds = mutableListOf<HashMap<String, Any>>()
        profileRealm.merchIds.let {
            it.forEach { merchMap ->
                merchIds.add(merchRealmMapToHashMap(merchMap))
            }
        }
        // Named arguments here, unlike the positional call in profileModelToRealmModel.
        return ProfileModel(
                name = profileRealm.name,
                username = profileRealm.username,
                email = profileRealm.email,
                qrCode = profileRealm.qrCode,
                isNewsChecked = profileRealm.isNewsChecked,
                id = profileRealm.id,
                photoPath = profileRealm.photoPath,
                location = profileRealm.location,
                city = profileRealm.city,
                postalCode = profileRealm.postalCode,
                country = profileRealm.country,
                dateOfBirth = profileRealm.dateOfBirth,
                nextReward = profileRealm.nextReward,
                nrOfAlbums = profileRealm.nrOfAlbums,
                nrOfConcerts = profileRealm.nrOfConcerts,
                nrOfMerchs = profileRealm.nrOfMerchs,
                nrOfRewards = profileRealm.nrOfRewards,
                nrOfStamps = profileRealm.nrOfStamps,
                rewardIds = rewardsIds,
                concertIds = concertIds,
                albumIds = albumIds,
                stampIds = stampsIds,
                merchIds = merchIds,
                verified = profileRealm.verified,
                isAdmin = profileRealm.isAdmin,
                isPublicProfile = profileRealm.isPublicProfile,
                photoUrl = profileRealm.photoUrl
        )
    }

    /**
     * Inverse of merchHashMapToRealmMap; the cast throws if merch.id is null.
     */
    private fun merchRealmMapToHashMap(merch: MerchMapRealm): HashMap<String, Any> {
        val map : HashMap<String, Any> = HashMap()
        map.put("count", merch.count)
        map.put("id", merch.id as String)
        return map
    }

    /**
     * count must already be a Long: an Int value such as 3 fails the cast, as does a missing key.
     */
    private fun merchHashMapToRealmMap(merch: HashMap<String, Any>): MerchMapRealm {
        val id = merch["id"] as String
        val count = merch["count"] as Long
        return MerchMapRealm(id, count)
    }
}
