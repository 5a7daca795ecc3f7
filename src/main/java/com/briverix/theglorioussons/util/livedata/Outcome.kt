package com.briverix.theglorioussons.util.livedata

import com.briverix.theglorioussons.data.GenericError

/**
 * State of a load handed to the screens: in progress, done with its data, or failed.
 */
sealed class Outcome<out T> {

    data class Progress(val loading: Boolean) : Outcome<Nothing>()

    data class Success<out T>(val data: T) : Outcome<T>()

    data class Failure(val genericError: GenericError) : Outcome<Nothing>()

    companion object {
        fun loading(isLoading: Boolean): Outcome<Nothing> = Progress(isLoading)

        fun <T> success(data: T): Outcome<T> = Success(data)

        fun failure(genericError: GenericError): Outcome<Nothing> = Failure(genericError)
    }
}
