/*
 * Reads all documents of the Firestore feeds collection and passes them to the callback as a list
 * of MediaResponse. A document is kept only when checkIfFieldsExist accepts two things: the five
 * string fields, and then the width and height as Long. Playlist and video are read without any
 * check, so either one may be absent and become null. A failed read and a null snapshot both give
 * null, while a successful read with nothing accepted gives an empty list.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.remote.response.MediaResponse
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

@Suppress("UNCHECKED_CAST")
class FirebaseMediaManager {
    fun fetchMedia(onResult: (List<MediaResponse>?) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        db.collection(MEDIA_COLLECTION)
            .get()
            .addOnSuccessListener { querySnapshot: QuerySnapshot? ->
                querySnapshot?.let { result ->
                    val mediaList = mutableListOf<MediaResponse>()

                    for (document in result) {
                        // data is taken from a document in the query result, so it can be passed
                        // straight to checkIfFieldsExist without a null check.
                        val data = document.data
                        if (data.checkIfFieldsExist(mapOf(DATE to String::class, PHOTO to String::class, TEXT to String::class, TITLE to String::class, TYPE to String::class))) {
                            // This check runs only after the string check passes, and a document
                            // that fails either check is skipped.
                            if (data.checkIfFieldsExist(mapOf(WIDTH to Long::class, HEIGHT to Long::class))) {
                                // The playlist cast to List<HashMap<String, Any>> cannot check the
                                // element types at runtime, which is what the class-level
                                // suppression covers.
                                mediaList.add(
                                    MediaResponse(
                                        id = document.id,
                                        date = document[DATE] as String?,
                                        photoUrl = document[PHOTO] as String?,
                                        playlist = document[PLAYLIST] as List<HashMap<String, Any>>?,
                                        text = document[TEXT] as String?,
                                        title = document[TITLE] as String?,
                                        type = document[TYPE] as String?,
                                        width = document[WIDTH] as Long?,
                                        height = document[HEIGHT] as Long?,
                                        videoUrl = document[VIDEO] as String?,
                                    )
                                )
                            }
                        }
                    }
                    // Runs once, after every document has been checked.
                    onResult(mediaList)
                } ?: onResult(null)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }
    companion object {
        /**
         * Public so other code can name this collection, while the field keys below stay private.
         */
        const val MEDIA_COLLECTION = "feeds"
        private const val DATE = "date"
        private const val HEIGHT = "height"
        private const val PHOTO = "photo"
        private const val PLAYLIST = "playlist"
        private const val TEXT = "text"
        private const val TITLE = "title"
        private const val TYPE = "type"
        private const val WIDTH = "width"
        private const val VIDEO = "video"
    }
}
