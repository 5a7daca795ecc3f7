/*
 * Loads all documents from the Firestore collection named by BADGES_COLLECTION and converts the
 * ones that pass its field check into BadgeModel objects. The success and failure listeners are
 * chained directly on the query task, and onResult receives either the filtered list or null.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.collection.BadgeModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseBadgesManager {

    /**
     * Returns nothing itself; the result reaches the caller only through onResult once the task
     * completes.
     */
    fun fetchBadges(onResult: (List<BadgeModel>?) -> Unit) {
        FirebaseFirestore.getInstance().collection(BADGES_COLLECTION).get()
                .addOnSuccessListener {
                    onResult(
                            if (it != null) {
                                val badges = arrayListOf<BadgeModel>()
                                for (document in it) {
                                    // Null documents are skipped before the field check, so
                                    // document.data is never read on them.
                                    if (document != null) {
                                        // A document becomes a badge only if name, date, photo and
                                        // stamp are all present as strings; others are left out.
                                        if (document.data.checkIfFieldsExist(
                                                        mapOf(NAME to String::class,
                                                                DATE to String::class,
                                                                PHOTO to String::class,
                                                                STAMP to String::class)
                                                )) {
                                            // The document id is passed first, and each field is
                                            // read with a safe cast, which yields null instead of
                                            // throwing if a value is not a String.
                                            badges.add(BadgeModel(
                                                    document.id,
                                                    document[NAME] as? String,
                                                    document[DATE] as? String,
                                                    document[PHOTO] as? String,
                                                    document[STAMP] as? String
                                            ))
                                        }
                                    }
                                }
                                // An empty collection, or one where no document passes the check,
                                // gives an empty list here, not null.
                                badges
                            } else {
                                null
                            }
                    )
                }
                .addOnFailureListener {
                    // A query failure reports null, the same value as a missing snapshot on
                    // success.
                    onResult(null)
                }
    }

    companion object {
        /**
         * Table name for call in Firebase
         */
        const val BADGES_COLLECTION = "stamps"

        /**
         * Fields Firebase
         */
        private const val NAME = "name"
        private const val PHOTO = "photo"
        const val DATE = "date"
        const val STAMP = "stamp"
    }
}
