package com.briverix.theglorioussons.util.networking

/**
 * Result of a network call: the response, or the error code and message of a failed call.
 */
sealed class ApiOutcome<out T> {

    data class Success<out T>(val data: T) : ApiOutcome<T>()

    data class Failure(val errorCode: Int?, val errorMessage: String?) : ApiOutcome<Nothing>()
}
