/*
 * A Message subtype holding an author, a body, an optional id and photo, and a timestamp.
 */
package com.briverix.theglorioussons.data.model

data class FirebaseMessageModel(
    val id: String?,

    val author: String,
    val isVerified: Boolean,
    val body: String,
    val photo: String?,
    val username: String,
    val timestamp: Long

) : Message()
