/*
 * Reads and writes user profile documents in a Firestore collection and uploads profile pictures
 * to Firebase Storage, reporting every result through callbacks instead of return values. Writes
 * use a merge, so stored keys missing from the written map keep their values. Reads check the
 * required fields before building a ProfileModel or MemberModel, and they turn failed or
 * incomplete reads into null. updateMerchCount reads the signed-in user's profile, changes its
 * merch list in memory with the two private helpers, and then writes the list and the counter
 * back. The class keeps no state between calls, and all field names come from the companion
 * object.
 */
package com.briverix.theglorioussons.data.remote

import android.net.Uri
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage

/**
 * The class has no fields, and each method gets its own Firebase instances, so any instance works
 * the same and the methods can be called in any order.
 */
class FirebaseProfileManager {

    /**
     * Writes the full profile into the document keyed by profile.id. With SetOptions.merge(), the
     * keys in this map replace stored values, while keys it does not list (merch, verified, beta)
     * stay as stored.
     */
    fun saveAccount(
        profile: ProfileModel,
        onSuccess: () -> Unit,
        onFailure: (Exception?) -> Unit
    ) {
        val firestoreDatabase = FirebaseFirestore.getInstance()
        val id = profile.id
        if (id != null) {
            // The QR code falls back to the document id when it is null or empty, so a profile
            // with id "u1" and qrCode "" is stored with qrCode "u1".
            firestoreDatabase.collection(PROFILE_COLLECTION).document(id)
                .set(
                    hashMapOf(
                        ADMIN to profile.isAdmin,
                        USERNAME to profile.username,
                        DOB to profile.dateOfBirth,
                        EMAIL to profile.email,
                        ID to id,
                        LOCATION to profile.location,
                        CITY to profile.city,
                        POSTAL_CODE to profile.postalCode,
                        COUNTRY to profile.country,
                        NAME to profile.name,
                        PHOTO to profile.photoPath,
                        QR_CODE to if (profile.qrCode.isNullOrEmpty()) id else profile.qrCode,
                        NEWSLETTER to profile.isNewsChecked,
                        NEXT_REWARD to profile.nextReward,
                        NR_OF_ALBUMS to profile.nrOfAlbums,
                        NR_OF_CONCERTS to profile.nrOfConcerts,
                        NR_OF_MERCH to profile.nrOfMerchs,
                        NR_OF_REWARDS to profile.nrOfRewards,
                        NR_OF_STAMPS to profile.nrOfStamps,
                        REWARDS to profile.rewardIds,
                        CONCERTS to profile.concertIds,
                        ALBUMS to profile.albumIds,
                        STAMPS to profile.stampIds,
                    ),
                    SetOptions.merge()
                )
                .addOnSuccessListener {
                    onSuccess()
                }
                .addOnFailureListener { exception ->
                    onFailure(exception)
                }
        } else {
            // A null id ends the call without any Firestore request, and the failure callback gets
            // null instead of an exception, so callers must handle a null argument.
            onFailure(null)
        }
    }

    /**
     * Writes only identity, address, photo, concert and album fields. Newsletter, nextReward,
     * rewards, stamps and merch values stay as stored because of the merge. The two counters come
     * from the list sizes, not from the model's counters: three concertIds write noOfConcerts 3
     * even if profile.nrOfConcerts is 5.
     */
    fun updateUserAccount(
        profile: ProfileModel,
        onSuccess: () -> Unit,
        onFailure: (Exception?) -> Unit
    ) {
        val firestoreDatabase = FirebaseFirestore.getInstance()
        val id = profile.id
        if (id != null) {
            firestoreDatabase.collection(PROFILE_COLLECTION).document(id)
                .set(
                    hashMapOf(
                        ADMIN to profile.isAdmin,
                        DOB to profile.dateOfBirth,
                        EMAIL to profile.email,
                        ID to id,
                        LOCATION to profile.location,
                        CITY to profile.city,
                        POSTAL_CODE to profile.postalCode,
                        COUNTRY to profile.country,
                        NAME to profile.name,
                        USERNAME to profile.username,
                        PHOTO to profile.photoPath,
                        CONCERTS to profile.concertIds,
                        ALBUMS to profile.albumIds,
                        NR_OF_CONCERTS to profile.concertIds.size.toLong(),
                        NR_OF_ALBUMS to profile.albumIds.size.toLong(),
                        QR_CODE to if (profile.qrCode.isNullOrEmpty()) id else profile.qrCode
                    ),
                    SetOptions.merge()
                )
                .addOnSuccessListener {
                    onSuccess()
                }
                .addOnFailureListener { exception ->
                    onFailure(exception)
                }
        } else {
            // As in saveAccount, a null id reports failure with a null exception and writes
            // nothing.
            onFailure(null)
        }
    }

    /**
     * Uploads the local file to storagePath and only after that succeeds asks for the download URL
     * of the same path, so the URL string passed on points at the uploaded file. A failure in
     * either step goes to onFailure, which does nothing by default.
     */
    fun updateProfilePicture(
        filePath: Uri,
        storagePath: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit = {}
    ) {
        val storage = FirebaseStorage.getInstance()
        storage.reference.child(storagePath).putFile(filePath)
            .addOnSuccessListener {
                // A fresh reference is built from a new getInstance call for the same storagePath
                // rather than reusing the upload reference.
                val ref = FirebaseStorage.getInstance().reference.child(storagePath)
                ref.downloadUrl.addOnSuccessListener { uri ->
                    onSuccess(uri.toString())
                }.addOnFailureListener { exception ->
                    onFailure(exception)
                }
            }
            .addOnFailureListener { exception ->
                onFailure(exception)
            }
    }

    /**
     * Reads one profile by userId and passes on a ProfileModel or null. Null comes from a failed
     * read, from a missing document (its data is null), or when either field check does not return
     * true. Only the fields named in the checks must be present. The other fields use safe casts,
     * so counters default to 0, id lists default to empty and flags default to false.
     */
    fun fetchProfile(
        userId: String,
        onResult: (ProfileModel?) -> Unit
    ) {
        val firestoreDatabase = FirebaseFirestore.getInstance()
        firestoreDatabase
            .collection(PROFILE_COLLECTION).document(userId)
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot != null) {
                    // Both checks must return exactly true. Comparing with == true also rejects a
                    // null data map, which is how a missing document ends in onResult(null).
                    if (snapshot.data?.checkIfFieldsExist(
                            mapOf(
                                NAME to String::class,
                                EMAIL to String::class,
                                QR_CODE to String::class,
                                ID to String::class,
                                PHOTO to String::class,
                                LOCATION to String::class,
                                DOB to String::class,
                                NEXT_REWARD to String::class
                            ),
                            true
                        ) == true && snapshot.data?.checkIfFieldsExist(
                            mapOf(
                                NEWSLETTER to Boolean::class,
                                VERIFIED to Boolean::class
                            ),
                            true
                        ) == true
                    ) {

                            // The checked fields use plain nullable casts. Fields like city,
                            // username or the counters use as? with defaults, so a stored value of
                            // the wrong type gives the default instead of throwing.
                            onResult(
                                ProfileModel(
                                    name = snapshot[NAME] as String?,
                                    username = snapshot[USERNAME] as? String,
                                    email = snapshot[EMAIL] as String?,
                                    qrCode = snapshot[QR_CODE] as String?,
                                    isNewsChecked = snapshot[NEWSLETTER] as Boolean?,
                                    id = snapshot[ID] as String?,
                                    photoPath = snapshot[PHOTO] as String?,
                                    location = snapshot[LOCATION] as String?,
                                    city = snapshot[CITY] as? String,
                                    postalCode = snapshot[POSTAL_CODE] as? String,
                                    country = snapshot[COUNTRY] as? String,
                                    dateOfBirth = snapshot[DOB] as String?,
                                    nextReward = snapshot[NEXT_REWARD] as String?,
                                    nrOfAlbums = snapshot[NR_OF_ALBUMS] as? Long ?: 0,
                                    nrOfConcerts = snapshot[NR_OF_CONCERTS] as? Long ?: 0,
                                    nrOfMerchs = snapshot[NR_OF_MERCH] as? Long ?: 0,
                                    nrOfRewards = snapshot[NR_OF_REWARDS] as? Long ?: 0,
                                    nrOfStamps = snapshot[NR_OF_STAMPS] as? Long ?: 0,
                                    rewardIds = snapshot[REWARDS] as? List<String> ?: listOf(),
                                    concertIds = snapshot[CONCERTS] as? List<String> ?: listOf(),
                                    albumIds = snapshot[ALBUMS] as? List<String> ?: listOf(),
                                    stampIds = snapshot[STAMPS] as? List<String> ?: listOf(),
                                    merchIds = snapshot[MERCH] as? List<HashMap<String, Any>> ?: listOf(),
                                    verified = snapshot[VERIFIED] as? Boolean ?: false,
                                    isAdmin = snapshot[ADMIN] as? Boolean ?: false,
                                    isBetaUser = snapshot[BETA] as? Boolean ?: false,
                                )
                            )
                        } else {
                            onResult(null)
                        }

                } else {
                    onResult(null)
                }
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    /**
     * Loads every profile document and gathers the usernames of all users except the signed-in
     * one. The exclusion compares each document's id field with the auth uid, not the document
     * key. With nobody signed in, uid is null, so only documents without an id field are skipped.
     */
    fun fetchOthersUsername(
        onResult: (List<String>?) -> Unit,
    ) {
        val firestoreDatabase = FirebaseFirestore.getInstance()
        firestoreDatabase
            .collection(PROFILE_COLLECTION)
            .get()
            .addOnSuccessListener { querySnapshot ->
                val usernames = mutableListOf<String>()

                querySnapshot?.documents?.forEach { document ->
                    if (document.get(ID) != FirebaseAuth.getInstance().currentUser?.uid && document.data?.let {
                            it.checkIfFieldsExist(
                                mapOf(
                                    USERNAME to String::class
                                )
                            )
                        } == true
                    ) {
                        // The plain cast depends on the check above having accepted USERNAME as a
                        // String for this document.
                        usernames.add(document[USERNAME] as String)
                    }
                }
                // An empty result is reported as null rather than an empty list, so callers see
                // the same value for "no other users" and for a failed read.
                if (usernames.isEmpty()) {
                    onResult(null)
                    return@addOnSuccessListener
                }
                onResult(usernames)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    /**
     * Queries profiles whose id field is one of usersIdList and builds a MemberModel for each
     * document that has id and name as strings. The picture may be absent. Documents that fail the
     * check are dropped silently, and the order follows the query result.
     */
    fun fetchUsernameAndProfilePicture(
        usersIdList: List<String>,
        onResult: (List<MemberModel>?) -> Unit
    ) {
        FirebaseFirestore
            .getInstance()
            .collection(PROFILE_COLLECTION)
            .whereIn(ID, usersIdList)
            .get()
            .addOnSuccessListener { querySnapshot ->
                if (querySnapshot != null) {
                    val members = mutableListOf<MemberModel>()
                    val documents = querySnapshot.documents
                    if (documents.isNotEmpty()) {
                        documents.forEach { document ->
                            if (document.data?.checkIfFieldsExist(
                                    mapOf(
                                        ID to String::class,
                                        NAME to String::class
                                    )
                                ) == true
                            ) {
                                members.add(
                                    MemberModel(
                                        id = document[ID] as String,
                                        name = document[NAME] as String,
                                        picture = document[PHOTO] as? String
                                    )
                                )
                            }
                        }
                    }
                    // Reports an empty list, not null, when no document matched or all documents
                    // failed the check. Null comes only from a null snapshot or a failed query.
                    onResult(members)
                } else {
                    onResult(null)
                }
            }
            .addOnFailureListener { onResult(null) }
    }

    /**
     * Adds one to the signed-in user's count for merchId and one to the total merch counter.
     * Example: with merch [{id:"a",count:2}] and noOfMerch 4, merchId "a" gives count 3 and total
     * 5, while merchId "b" appends {id:"b",count:1} and also gives total 5. With no signed-in user
     * nothing happens. No callback reports the outcome. The read and the two updates are separate
     * requests.
     */
    fun updateMerchCount(
        merchId: String,
    ){
        // Get the currently logged-in user
        val user = FirebaseAuth.getInstance().currentUser
        user?.let {
            val uid = it.uid
            if (uid != null){
                val profileDocument = FirebaseFirestore
                    .getInstance()
                    .collection(PROFILE_COLLECTION)
                    .document(uid)

                // Fetch the current profile data
                profileDocument
                    .get()
                    .addOnSuccessListener { snapshot ->


                        val nrOfMerch = snapshot[NR_OF_MERCH] as? Long

                        // A missing or non-list merch field is treated as empty. filterIsInstance
                        // then drops any entry that is not a HashMap before the lookup.
                        val merchList =
                            snapshot[MERCH] as? List<*> ?: emptyList<Any>()
                        val merchMapList =
                            merchList.filterIsInstance<HashMap<String, Any>>()
                                .toMutableList()
                        // The empty-list branch and the no-match branch both append a new entry
                        // with count 1. Only an existing match goes through handleMerchQr.
                        if (merchMapList.isNotEmpty()) {
                            if (merchMapList.containsMerchId(
                                    merchId
                                )
                            ) {
                                // handleMerchQr changes the count inside the matching map held in
                                // merchMapList, so the later update of MERCH writes the raised
                                // count without building a new list.
                                handleMerchQr(
                                    merchId,
                                    merchMapList
                                )
                            } else {
                                // The new entry holds an Int 1 in memory. Firestore hands integers
                                // back as Long on later reads, which is the type handleMerchQr
                                // casts to.
                                merchMapList.add(
                                    hashMapOf(
                                        ID to merchId,
                                        MERCH_COUNT to 1
                                    )
                                )
                            }
                        } else {
                            merchMapList.add(
                                hashMapOf(
                                    ID to merchId,
                                    MERCH_COUNT to 1
                                )
                            )
                        }
                        // Stays null when the stored counter is missing or not a Long, and that
                        // null is what the counter update then writes.
                        val newNrOfMerch = nrOfMerch?.plus(1)

                        // The list is written before the counter, as two independent updates whose
                        // results are not observed.
                        profileDocument.update(MERCH, merchMapList)

                        profileDocument.update(NR_OF_MERCH, newNrOfMerch)


                    }

            }

        }
    }

    /**
     * Finds the first entry whose id equals merchId and adds one to its count. The return leaves
     * the whole function, because forEach is inline. Every entry visited up to the match must hold
     * a String id and a Long count, since both casts run before the comparison. Example: count 2
     * becomes 3.
     */
    private fun handleMerchQr(merchId: String, merchList: List<HashMap<String, Any>>) {
        merchList.forEach { map ->
            val id = map[ID] as String
            val nrOfMerch = map[MERCH_COUNT] as Long
            if (id == merchId){
                map[MERCH_COUNT] = nrOfMerch + 1
                return
            }
        }
    }

    /**
     * Returns true at the first entry whose id equals merchId. Because it compares with ==, an
     * entry with a missing or non-String id never matches.
     */
    private fun List<HashMap<String, Any>>.containsMerchId(merchId: String): Boolean{
        forEach { map ->
            if (map[ID] == merchId){
                return true
            }
        }
        return false
    }

    /**
     * These are Firestore field names shared by every method. The postal code is stored under
     * "zipcode", and the counters use a "noOf" prefix. MERCH_COUNT is a key inside each merch
     * entry, not a profile field. PROFILE_COLLECTION is the only constant visible outside the
     * class.
     */
    companion object {
        private const val ADMIN = "admin"
        private const val ALBUMS = "albums"
        private const val BETA = "beta"
        private const val CITY = "city"
        private const val CONCERTS = "concerts"
        private const val COUNTRY = "country"
        private const val DOB = "dob"
        private const val EMAIL = "email"
        private const val ID = "id"
        private const val LOCATION = "location"
        private const val MERCH = "merch"
        private const val MERCH_COUNT = "count"
        private const val NAME = "name"
        private const val NEXT_REWARD = "nextReward"
        private const val NEWSLETTER = "newsletter"
        private const val NR_OF_ALBUMS = "noOfAlbums"
        private const val NR_OF_CONCERTS = "noOfConcerts"
        private const val NR_OF_MERCH = "noOfMerch"
        private const val NR_OF_REWARDS = "noOfRewards"
        private const val NR_OF_STAMPS = "noOfStamps"
        private const val PHOTO = "photo"
        private const val POSTAL_CODE = "zipcode"
        const val PROFILE_COLLECTION = "profiles"
        private const val QR_CODE = "qrCode"
        private const val REWARDS = "rewards"
        private const val STAMPS = "stamps"
        private const val USERNAME = "username"
        private const val VERIFIED = "verified"
    }
}
