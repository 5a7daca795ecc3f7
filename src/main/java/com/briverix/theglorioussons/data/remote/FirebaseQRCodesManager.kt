/*
 * Reads and writes the used flag of a QR code document in Firestore, with the code itself as the
 * document id. getQRCode passes a QRCodeModel to its callback, or null when the code, its document
 * or a Boolean used field cannot be read. updateQRCode sets that flag with a merge.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.QRCodeModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class FirebaseQRCodesManager {

    fun getQRCode(qrCode: String, onResult: (QRCodeModel?) -> Unit) {
        // Only a non-empty code without a slash reaches Firestore, because document() treats a
        // slash as a path separator.
        if (
            qrCode != "" &&
            !qrCode.contains(SLASHES)
        ) {
            val firestore = FirebaseFirestore.getInstance()
            firestore.collection(QR_CODES)
                .document(qrCode)
                .get()
                .addOnSuccessListener { document ->
                    if (document != null) {

                        // A code with no document has null data, so an unknown code gives null, as
                        // does data that checkIfFieldsExist rejects for a Boolean used field.
                        if (
                            document.data != null &&
                                document.data!!.checkIfFieldsExist(
                                    mapOf(
                                        USED to Boolean::class
                                    )
                                )
                        ) {

                            // This cast depends on the check above; a non-Boolean value would
                            // otherwise throw inside the listener.
                            val usedField = document.get(USED) as Boolean

                            onResult.invoke(QRCodeModel(usedField))

                        } else {
                            onResult.invoke(null)
                        }

                    } else {
                        onResult.invoke(null)
                    }
                }
                .addOnFailureListener {
                    onResult.invoke(null)
                }
        } else {
            // No code ("") is reported as unused, without a read; a code with a slash is not
            // found.
            onResult.invoke(if (qrCode == "") QRCodeModel(used = false) else null)
        }
    }

    fun updateQRCode(
        qrCode: String,
        usedCode: Boolean,
        onSuccess: () -> Unit = {},
        onFailure: (String?) -> Unit = {}
    ) {
        // An empty code or one with a slash is skipped, and then neither onSuccess nor onFailure
        // is called.
        if (qrCode.isNotEmpty() && !qrCode.contains(SLASHES)) {
            val firestore = FirebaseFirestore.getInstance()
            val codeRef = firestore.collection(QR_CODES).document(qrCode)

            val data = hashMapOf(
                USED to usedCode,
            )
            // Merge writes only the used field and keeps any other fields of the document; a
            // missing document is created.
            codeRef.set(data, SetOptions.merge())
                .addOnSuccessListener {
                    onSuccess.invoke()
                }
                .addOnFailureListener { e ->
                    onFailure.invoke(e.message)
                }
        }
    }

    companion object {
        private const val QR_CODES = "qrCodes"

        // QR Codes
        private const val USED = "used"

        private const val SLASHES = "/"
    }

}
