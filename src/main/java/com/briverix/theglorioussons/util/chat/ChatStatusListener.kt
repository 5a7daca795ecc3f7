package com.briverix.theglorioussons.util.chat

import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener

/**
 * A Twilio [StatusListener] built from lambdas; both default to doing nothing.
 */
class ChatStatusListener(
    private val successCallback: () -> Unit = {},
    private val errorCallback: (ErrorInfo) -> Unit = {}
) : StatusListener() {

    override fun onSuccess() = successCallback()

    override fun onError(errorInfo: ErrorInfo) = errorCallback(errorInfo)
}
