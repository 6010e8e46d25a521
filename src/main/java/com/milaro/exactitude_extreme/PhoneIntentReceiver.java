/*
 * Maps each phone-state broadcast's EXTRA_STATE string onto one static call-state number, and on a
 * return to idle asks BatteryLevelReceiver to work out the power state again.
 */
package com.milaro.exactitude_extreme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Follows the phone's call state for phone-aware mode. callState is static so that
 * BatteryLevelReceiver can read it; it uses TelephonyManager's numbers (0 idle, 1 ringing,
 * 2 off the hook).
 */
public class PhoneIntentReceiver extends BroadcastReceiver {
    /**
     * Starts idle, so before any phone broadcast no call is assumed; being static it survives
     * between tests, which reset it.
     */
    static int callState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing or unknown EXTRA_STATE matches no branch below and leaves callState as it was.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            callState = TelephonyManager.CALL_STATE_IDLE;
            // apply a power change that was ignored during the call
            BatteryLevelReceiver.updateBatteryState(context);
        }
    }
}
