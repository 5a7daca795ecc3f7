// Stand-in for Twilio Chat's StatusListener: outcome of an asynchronous call, delivered on the main looper.
package com.twilio.chat;

public abstract class StatusListener {

    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
