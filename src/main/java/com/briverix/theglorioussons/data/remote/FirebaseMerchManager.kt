/*
 * Reads merch items from Firestore and validates merch QR codes, returning results through
 * callbacks rather than return values. fetchMerch reads the whole merch collection and turns each
 * document with a String image, a String title and a Long order into a MerchModel.
 * fetchMerchQrData reads one QR document nested under a merch document. If that QR code is not yet
 * validated, it marks it validated with a merge write before reporting success. Neither method
 * keeps state between calls, and either may be called in any order.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * Utility class to retrieve from Firestore both available merch and
 * Merch QR codes data which is used to manage the validation flow.
 */
class FirebaseMerchManager {

    companion object {

        // Merch
        const val MERCH_COLLECTION = "merch"
        private const val IMAGE = "image"
        const val ORDER = "order"
        private const val TITLE = "title"

        // Merch QR codes
        private const val MERCH_QR_CODES_COLLECTION = "qrcodes"
        private const val MERCH_QR_VALIDATED = "validated"

    }


    /**
     * Retrieves all merch.
     */
    fun fetchMerch(onResult: (List<MerchModel>?) -> Unit) {
        val task = FirebaseFirestore.getInstance()
            .collection(MERCH_COLLECTION)
            .get()

        task.addOnSuccessListener { snapshot ->
            if (snapshot != null) {
                val docs = mutableListOf<MerchModel>()
                for (doc in snapshot) {
                    // Documents with a missing or wrongly typed field are skipped without notice,
                    // and the casts below depend on this check passing first.
                    if (doc != null &&
                        doc.data.checkIfFieldsExist(
                            mapOf(
                                IMAGE to String::class,
                                TITLE to String::class
                            )
                        ) && doc.data.checkIfFieldsExist(
                            mapOf(
                                ORDER to Long::class
                            )
                        )
                    ) {
                        docs.add(
                            MerchModel(
                                id = doc.id,
                                image = doc[IMAGE] as String,
                                order = doc[ORDER] as Long,
                                title = doc[TITLE] as String
                            )
                        )
                    }
                }
                // An empty collection gives an empty list, not null, and the list keeps query
                // order; null only means no snapshot or a failed read.
                onResult(docs)
            } else {
                onResult(null)
            }
        }
        task.addOnFailureListener {
            onResult(null)
        }
    }

    /**
     * Queries in Firestore the [MERCH_QR_CODES_COLLECTION] to check whether this piece of merchandise
     * is valid and if the user has the right to claim it.
     */
    fun fetchMerchQrData(merchId: String, merchQrId: String, onResult: (MerchQrScannerResult) -> Unit) {
        val doc = FirebaseFirestore.getInstance()
            .collection(MERCH_COLLECTION)
            .document(merchId)
            .collection(MERCH_QR_CODES_COLLECTION)
            .document(merchQrId)
        val task = doc.get()

        task.addOnSuccessListener { snapshot ->
            if (snapshot != null) {
                snapshot.data.also { data ->
                    if (data == null) {
                        // A QR document that does not exist has null data, so an unknown merchId
                        // or merchQrId is reported as FAILURE.
                        onResult(MerchQrScannerResult.FAILURE)
                        return@addOnSuccessListener
                    } else if (data.isNotEmpty() && data[MERCH_QR_VALIDATED] != false) {
                        onResult(MerchQrScannerResult.ALREADY_VALIDATED)
                    } else {
                        // The merge write sets validated to true and leaves every other field of
                        // the QR document as it is.
                        doc.set(
                            hashMapOf(
                                MERCH_QR_VALIDATED to true,
                            ),
                            SetOptions.merge()
                        ).addOnSuccessListener {
                            onResult(MerchQrScannerResult.SUCCESS)
                        }.addOnFailureListener {
                            onResult(MerchQrScannerResult.FAILURE)
                        }
                    }
                }
            } else {
                onResult(MerchQrScannerResult.FAILURE)
            }
        }
        // A failed read, such as a network or permission error, is reported as FAILURE, the same
        // as a missing document.
        task.addOnFailureListener {
            onResult(MerchQrScannerResult.FAILURE)
        }
    }

}
