package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions

/**
 * Class that manages interactions with the Firebase Firestore backend (live chat).
 */
class FirebaseLiveChatManager {

    // References to document fields.

    companion object {
        private const val LIVE_CHAT_COLLECTION = "live_chat"
        private const val BETA_LIVE_CHAT_COLLECTION = "beta_live_chat"
        private const val MESSAGE_AUTHOR_USERNAME = "username"
        private const val MESSAGE_AUTHOR_ID = "author"
        private const val MESSAGE_AUTHOR_VERIFIED = "isAuthorVerified"
        private const val MESSAGE_AUTHOR_PHOTO = "photo"
        private const val MESSAGE_BODY = "body"
        private const val MESSAGE_TIMESTAMP = "timestamp"
    }

    // Firebase related fields and variables.
    private lateinit var firebaseCollectionReference: CollectionReference             // Used to interact with Firebase.

    // Listener related fields.
    private lateinit var snapshotListener: ListenerRegistration


    /**
     * Setup properties necessary to communicate with the Firebase collection and document.
     * @param isBetaUser Whether this is the beta build version or not (a different collection will be used).
     */
    fun init(isBetaUser: Boolean) {
        val collectionPath = if (isBetaUser) BETA_LIVE_CHAT_COLLECTION else LIVE_CHAT_COLLECTION
        firebaseCollectionReference = FirebaseFirestore.getInstance().collection(collectionPath)
    }

    /**
     * Adds a snapshot listener to monitor for newly added live chat messages in the live chat collection.
     * @param onSuccess Optional callback executed on success.
     * @param onFailure Optional callback executed on failure.
     */
    fun addSnapshotListener(
        onSuccess: (List<FirebaseMessageModel>) -> Unit = {},
        onFailure: (Exception) -> Unit = {}
    ) {
        if (!::firebaseCollectionReference.isInitialized) return

        snapshotListener = firebaseCollectionReference.addSnapshotListener { value, error ->
            if (error == null) {
                if (value == null || value.documentChanges == null) {
                    onSuccess(emptyList())
                } else {
                    val cleanMessageObjects = mutableListOf<FirebaseMessageModel>()
                    value.documentChanges
                        .filter { it.type == DocumentChange.Type.ADDED }
                        .map { it.document }
                        .forEach { document ->

                            // Check if necessary fields exist and their types.
                            val documentData = document.data
                            val hasRequiredFields = documentData.checkIfFieldsExist(
                                mapOf(
                                    MESSAGE_AUTHOR_ID to String::class,
                                    MESSAGE_AUTHOR_USERNAME to String::class,
                                    MESSAGE_BODY to String::class
                                )
                            )
                            val hasOtherValidFields = documentData.checkIfFieldsExist(
                                mapOf(
                                    MESSAGE_TIMESTAMP to Long::class
                                )
                            )
                            val hasOptionalFields = documentData.checkIfFieldsExist(
                                mapOf(
                                    MESSAGE_AUTHOR_PHOTO to String::class
                                ),
                                true
                            )

                            val hasVerifiedField = documentData.checkIfFieldsExist(
                                mapOf(
                                    MESSAGE_AUTHOR_VERIFIED to Boolean::class
                                )
                            )
                            val isVerified = if (hasVerifiedField) document.get(MESSAGE_AUTHOR_VERIFIED) as Boolean else false

                            // Assign values to local variables.
                            if (hasRequiredFields && hasOtherValidFields && hasOptionalFields) {
                                val id = document.id
                                val authorId = document[MESSAGE_AUTHOR_ID] as String
                                val messageBody = document[MESSAGE_BODY] as String
                                val authorPhoto = document[MESSAGE_AUTHOR_PHOTO] as? String
                                val authorUsername = document[MESSAGE_AUTHOR_USERNAME] as String
                                val timestamp = document[MESSAGE_TIMESTAMP] as Long

                                // Build model and add it to the list.
                                val messageModel = FirebaseMessageModel(
                                    id = id,
                                    author = authorId,
                                    isVerified = isVerified,
                                    body = messageBody,
                                    photo = authorPhoto,
                                    username = authorUsername,
                                    timestamp = timestamp
                                )
                                cleanMessageObjects.add(messageModel)
                            }
                        }

                    // Notify listener.
                    onSuccess(cleanMessageObjects)
                }
            } else {

                // Notify listener.
                onFailure(error)
            }
        }
    }

    /**
     * Deactivates Firebase snapshot listener for live chat messages.
     */
    fun removeSnapshotListener() {
        if (::snapshotListener.isInitialized) {
            snapshotListener.remove()
        }
    }

    /**
     * Method used to add a new message document to the live chat collection (fields are merged).
     * @param firebaseMessageModel Object to be added to live chat collection.
     * @param onSuccess Optional callback to be executed on success.
     * @param onFailure Optional callback to be executed on failure.
     */
    fun addLiveChatMessage(
        firebaseMessageModel: FirebaseMessageModel,
        onSuccess: () -> Unit = {},
        onFailure: (Exception) -> Unit = {}
    ) {
        if (!::firebaseCollectionReference.isInitialized) return

        // Parse model as Key-Value pairs.
        val newMessage = hashMapOf(
            MESSAGE_AUTHOR_ID to firebaseMessageModel.author,
            MESSAGE_AUTHOR_USERNAME to firebaseMessageModel.username,
            MESSAGE_AUTHOR_VERIFIED to firebaseMessageModel.isVerified,
            MESSAGE_AUTHOR_PHOTO to firebaseMessageModel.photo,
            MESSAGE_BODY to firebaseMessageModel.body,
            MESSAGE_TIMESTAMP to firebaseMessageModel.timestamp
        )

        firebaseCollectionReference.document()
            .set(newMessage, SetOptions.merge())
            .addOnSuccessListener {

                // Notify listener.
                onSuccess()
            }
            .addOnFailureListener {

                // Notify listener.
                onFailure(it)
            }
    }

    /**
     * Method used to fetch live chat messages from Firestore, ordered by timestamp: the batch of
     * messages that comes before the newest [index] ones, so index 0 gives the last batch.
     */
    fun fetchLiveChatMessages(
        index: Int,
        messagesBatchSize: Int,
        onSuccess: (List<FirebaseMessageModel>) -> Unit = {},
        onFailure: (Exception) -> Unit = {}
    ) {
        if (!::firebaseCollectionReference.isInitialized) return

        firebaseCollectionReference
            .orderBy(MESSAGE_TIMESTAMP)
            .limitToLast((index + messagesBatchSize).toLong())
            .get()
            .addOnSuccessListener {
                val cleanMessageObjects = handleFetchLiveChatMessagesSuccess(it)

                // Notify listener.
                onSuccess(cleanMessageObjects.dropLast(index))
            }
            .addOnFailureListener {
                onFailure(it)
            }
    }

    /**
     * Method used mainly to parse response from Firestore in 'fetchLiveChatMessages' method.
     * @param querySnapshot The data retrieved from Firestore.
     */
    private fun handleFetchLiveChatMessagesSuccess(querySnapshot: QuerySnapshot?): List<FirebaseMessageModel> {
        if (querySnapshot == null) return emptyList()

        val cleanMessageObjects = mutableListOf<FirebaseMessageModel>()

        // Iterate through all retrieved documents and filter out any that are missing necessary fields.
        querySnapshot.documents.forEach { document ->

            // Check if necessary fields exist and their types.
            val documentData = document.data
            val hasRequiredFields = documentData?.checkIfFieldsExist(
                mapOf(
                    MESSAGE_AUTHOR_ID to String::class,
                    MESSAGE_AUTHOR_USERNAME to String::class,
                    MESSAGE_BODY to String::class
                )
            )
            val hasOtherValidFields = documentData?.checkIfFieldsExist(
                mapOf(
                    MESSAGE_TIMESTAMP to Long::class
                )
            )
            val hasOptionalFields = documentData?.checkIfFieldsExist(
                mapOf(
                    MESSAGE_AUTHOR_PHOTO to String::class
                ),
                true
            )

            val hasVerifiedField = documentData?.checkIfFieldsExist(
                mapOf(
                    MESSAGE_AUTHOR_VERIFIED to Boolean::class
                )
            )
            val isVerified = if (hasVerifiedField == true) document.get(MESSAGE_AUTHOR_VERIFIED) as Boolean else false


            // Assign values to local variables.
            if (hasRequiredFields == true && hasOtherValidFields == true && hasOptionalFields == true) {
                val id = document.id
                val authorId = document[MESSAGE_AUTHOR_ID] as String
                val messageBody = document[MESSAGE_BODY] as String
                val authorPhoto = document[MESSAGE_AUTHOR_PHOTO] as? String
                val authorUsername = document[MESSAGE_AUTHOR_USERNAME] as String
                val timestamp = document[MESSAGE_TIMESTAMP] as Long

                // Build model and add it to the list.
                val messageModel = FirebaseMessageModel(
                    id = id,
                    author = authorId,
                    isVerified = isVerified,
                    body = messageBody,
                    photo = authorPhoto,
                    username = authorUsername,
                    timestamp = timestamp
                )
                cleanMessageObjects.add(messageModel)
            }
        }

        return cleanMessageObjects
    }
}
