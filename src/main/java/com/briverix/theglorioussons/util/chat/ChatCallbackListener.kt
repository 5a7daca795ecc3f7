package com.briverix.theglorioussons.util.chat

import com.twilio.chat.CallbackListener
import com.twilio.chat.ErrorInfo

/**
 * A Twilio [CallbackListener] built from lambdas; errors are ignored unless [errorCallback] is
 * given.
 */
class ChatCallbackListener<T>(
    private val successCallback: (T) -> Unit,
    private val errorCallback: (ErrorInfo) -> Unit = {}
) : CallbackListener<T>() {

    override fun onSuccess(result: T) = successCallback(result)

    override fun onError(errorInfo: ErrorInfo) = errorCallback(errorInfo)
}
