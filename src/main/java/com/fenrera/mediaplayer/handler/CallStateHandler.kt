package com.fenrera.mediaplayer.handler

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Reports true while a call is ringing or off-hook and false once idle. Nothing is reported until
 * startListeningToCallState is called.
 */
class CallStateHandler(context: Context, isOngoingCall: (Boolean) -> Unit) {
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val phoneStateListener = CallStateListener(isOngoingCall)

    internal fun startListeningToCallState() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    internal fun stopListeningToCallState() {
        // LISTEN_NONE unregisters this same listener instance, so the one created at construction
        // must be the one passed here.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    private class CallStateListener(val isOngoingCall: (Boolean) -> Unit) : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                // Device call state: No activity.
                TelephonyManager.CALL_STATE_IDLE -> {
                    isOngoingCall.invoke(false)
                }
                // Device call state: Off-hook. At least one call exists that is dialing, active, or on hold,
                // and no calls are ringing or waiting.
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    isOngoingCall.invoke(true)
                }
                // Device call state: Ringing. A new call arrived and is ringing or waiting. In the latter case, another call is already active.
                TelephonyManager.CALL_STATE_RINGING -> {
                    // A ringing call counts as ongoing, not only an answered one.
                    isOngoingCall.invoke(true)
                }

            }
        }
    }
}
