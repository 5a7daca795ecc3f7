// Stand-in for Twilio Chat's internal HandlerUtil: hands out a handler on the main looper.
package com.twilio.chat.internal;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {

    private HandlerUtil() {
    }

    public static Handler setupListenerHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
