// Stand-in for Twilio Chat's CallbackListener: result of an asynchronous call, delivered on the main looper.
package com.twilio.chat;

public abstract class CallbackListener<T> {

    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
