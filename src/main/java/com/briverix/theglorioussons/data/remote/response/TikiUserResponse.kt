/*
 * Holds a status, a numeric id and an authKey, and is Serializable so it can pass through Java
 * serialization.
 */
package com.briverix.theglorioussons.data.remote.response

import java.io.Serializable

data class TikiUserResponse(
    val status: Int,
    val id: Int,
    val authKey: String
): Serializable
