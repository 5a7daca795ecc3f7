/*
 * Reads every document of the Firestore concerts collection once and passes a list of ConcertModel
 * to the callback. A document is kept only when checkIfFieldsExist accepts its data for the five
 * expected string fields; other documents are dropped without notice. A failed read and a null
 * snapshot both give null, while a successful read with nothing accepted gives an empty list.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

@Suppress("UNCHECKED_CAST")
class FirebaseConcertsManager {
    fun fetchConcerts(onResult: (List<ConcertModel>?) -> Unit) {
        // getInstance gives the default shared Firestore instance, and the class keeps no state,
        // so every call starts a fresh read.
        val db = FirebaseFirestore.getInstance()
        db.collection(CONCERTS_COLLECTION)
            .get()
            .addOnSuccessListener { querySnapshot: QuerySnapshot? ->
                querySnapshot?.let { result ->
                    val concertList = mutableListOf<ConcertModel>()
                    for (document in result) {
                        val data = document.data
                        // The accepted keys are the same five read below with as?, so a value of
                        // another type becomes null instead of throwing.
                        if (data.checkIfFieldsExist(mapOf(VENUE to String::class, DATE to String::class, CITY to String::class, COUNTRY to String::class, NOTES to String::class))) {
                            concertList.add(
                                ConcertModel(
                                    id = document.id,
                                    venue = document[VENUE] as? String,
                                    date = document[DATE] as? String,
                                    city = document[CITY] as? String,
                                    country = document[COUNTRY] as? String,
                                    notes = document[NOTES] as? String,
                                )
                            )
                        }
                    }
                    // Runs once, after the loop has finished, so the caller gets the whole list in
                    // one callback.
                    onResult(concertList)
                } ?: onResult(null)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    companion object {
        /**
         * Public, unlike the field keys, so other code can name this collection.
         */
        const val CONCERTS_COLLECTION = "concerts"
        private const val VENUE = "venue"
        private const val DATE = "date"
        private const val CITY = "city"
        private const val COUNTRY = "country"
        private const val NOTES = "notes"
    }
}
