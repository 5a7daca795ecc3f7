package com.briverix.theglorioussons.util.networking

import android.content.Context
import com.briverix.theglorioussons.R
import retrofit2.HttpException
import java.io.IOException

/**
 * Turns a Retrofit response or the exception of a call into an [ApiOutcome].
 */
class ResponseHandler(private val context: Context) {

    fun <T> handleSuccess(data: T): ApiOutcome<T> = ApiOutcome.Success(data)

    fun <T> handleException(e: Exception): ApiOutcome<T> = when (e) {
        is HttpException -> ApiOutcome.Failure(e.code(), e.message())
        // No connection or a timeout: there is no HTTP code.
        is IOException -> ApiOutcome.Failure(null, context.getString(R.string.enable_network))
        else -> ApiOutcome.Failure(null, e.message)
    }
}
