/*
 * Loads every document in the Firestore albums collection and turns the documents that pass its
 * field checks into AlbumModel objects. fetchAlbums starts one query and attaches a success and a
 * failure listener to that same task, so onResult is called from whichever outcome occurs.
 * Documents that fail the checks are dropped silently, so the list can be shorter than the
 * collection.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseAlbumsManager {

    fun fetchAlbums(onResult: (List<AlbumModel>?) -> Unit) {
        val task = FirebaseFirestore.getInstance()
            .collection(ALBUMS_COLLECTION)
            .get()
        task.addOnSuccessListener {
            onResult(
                    if (it != null) {
                        val albums = ArrayList<AlbumModel>()
                        for (document in it) {
                            // Photo, title and subtitle are checked against String and order
                            // against Long in two separate checkIfFieldsExist calls, and a
                            // document is kept only when both pass.
                            if (document != null && document.data.checkIfFieldsExist(
                                            mapOf(PHOTO to String::class, TITLE to String::class, SUBTITLE to String::class)
                                    ) && document.data.checkIfFieldsExist(
                                            mapOf(ORDER to Long::class)
                                    )
                            ) {
                                albums.add(
                                        AlbumModel(
                                                document.id,
                                                document[TITLE] as? String,
                                                document[SUBTITLE] as String,
                                                document[ORDER] as? Long,
                                                document[PHOTO] as? String
                                        )
                                )
                            }
                        }

                        albums
                    } else {
                        null
                    }
            )
        }

        // A failed query gives null rather than an empty list, so callers can tell a failure apart
        // from a collection with no usable albums.
        task.addOnFailureListener {
            onResult(null)
        }
    }

    companion object {
        /**
         * Table name for call in Firebase
         */
        const val ALBUMS_COLLECTION = "albums"

        /**
         * Fields Firebase
         */
        private const val PHOTO = "photo"
        private const val TITLE = "title"
        private const val SUBTITLE = "subtitle"
        /**
         * Public, unlike PHOTO, TITLE and SUBTITLE, so code outside this class can use the same
         * field name.
         */
        const val ORDER = "order"
    }
}
