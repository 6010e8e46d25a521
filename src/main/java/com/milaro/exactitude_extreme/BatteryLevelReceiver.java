/*
 * Keeps the system screen-off timeout in step with the power source. On a power or battery
 * broadcast, or when updateBatteryState is called directly, it picks one of three stored timeouts
 * (charging, on battery, low battery) and writes it to system settings. The chosen case is kept in
 * the static batteryState and the charge in batteryPercent, and the settings pages read both for
 * their power readout. A stored value of -1 stands for always on and is written as
 * ExactitudeExtreme.MAX_TIMEOUT. On Android 6.0 and later the write needs the WRITE_SETTINGS
 * grant; without it the user sees a toast and the system value is left as it was.
 */
package com.milaro.exactitude_extreme;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class BatteryLevelReceiver extends BroadcastReceiver {
    // 0 = BATTERY_LOW
    // 1 = POWER_DISCONNECTED, BATTERY_OKAY on battery
    // 2 = POWER_CONNECTED, BATTERY_OKAY while charging
    static int batteryState           = -1;
    /**
     * A whole percent, computed only in updateBatteryState; onReceive reuses whatever value was
     * last computed there.
     */
    static int batteryPercent         = 0;

    /**
     * Returns without writing when the grant is missing, but every caller has already stored the
     * new batteryState by then, so the readout can change while the system timeout does not.
     * Before 6.0 the write goes ahead without a check.
     */
    private static void setScreenTimeout(Context context, int timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android 6.0
            // is WRITE_SETTINGS permission granted?
            if (!Settings.System.canWrite(context)) {
                // no, inform user
                Toast.makeText(context, R.string.permissions_advice, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    }

    @SuppressLint("LongLogTag")
    public static void updateBatteryState(Context context)
    {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without
        // registering anything, so this is a one-off read of status, level and scale.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Full counts as on power, so a device left plugged in at full charge keeps the charging
        // timeout.
        boolean isPower = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division keeps the fraction: level 42 of scale 100 gives 0.42 and batteryPercent
        // 42. The cast truncates, so 0.999 gives 99.
        float batteryFraction = level / (float)scale;
        batteryPercent = (int)(batteryFraction * 100.f);

        final SharedPreferences prefs = context.getSharedPreferences(ExactitudeExtreme.SETTINGS_FILE, Context.MODE_PRIVATE);

        // Charging is tested first, so a low charge while plugged in still gets the charging
        // timeout.
        if (isPower) {
            int timeOutSetting = 0;
            try {
                // If the read throws, for example because the key holds another type,
                // timeOutSetting stays 0 rather than the default, and 0 is what gets written.
                timeOutSetting = prefs.getInt(ExactitudeExtreme.CHARGING_PREF, ExactitudeExtreme.defaultChargingTimeout);
            } catch (Exception e) {
            }
            batteryState = 2;

            if (timeOutSetting == -1) {
                setScreenTimeout(context, ExactitudeExtreme.MAX_TIMEOUT);
                return;
            }

            setScreenTimeout(context, timeOutSetting);
            return;
        }

        // Compared as a fraction against lowBatteryThreshold: with 0.15, level 10 of 100 gives
        // 0.10 and takes this branch, while level 50 falls through to the on-battery case.
        if (batteryFraction <= ExactitudeExtreme.lowBatteryThreshold) {
            int timeOutSetting = 0;
            try {
                timeOutSetting = prefs.getInt(ExactitudeExtreme.LOW_BATTERY_PREF, ExactitudeExtreme.defaultLowBatteryTimeout);
            } catch (Exception e) {
            }
            batteryState = 0;

            if (timeOutSetting == -1) {
                setScreenTimeout(context, ExactitudeExtreme.MAX_TIMEOUT);
                return;
            }

            setScreenTimeout(context, timeOutSetting);
            return;
        }

        // on battery
        int timeOutSetting = 0;
        try {
            timeOutSetting = prefs.getInt(ExactitudeExtreme.BATTERY_PREF, ExactitudeExtreme.defaultBatteryTimeout);
        } catch (Exception e) {
            // swallow
        }
        batteryState = 1;

        if (timeOutSetting == -1) {
            setScreenTimeout(context, ExactitudeExtreme.MAX_TIMEOUT);
            return;
        }

        setScreenTimeout(context, timeOutSetting);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The defaults are assigned first, so a failing read below leaves the built-in value in
        // place.
        final SharedPreferences prefs = context.getSharedPreferences(ExactitudeExtreme.SETTINGS_FILE, Context.MODE_PRIVATE);
        int phoneAware = ExactitudeExtreme.defaultPhoneAware;
        int showPower  = ExactitudeExtreme.defaultShowPowerStatus;

        try {
            phoneAware = prefs.getInt(ExactitudeExtreme.PHONE_AWARE_PREF, ExactitudeExtreme.defaultPhoneAware);
        } catch (Exception e) {
            // swallow
        }

        try {
            showPower = prefs.getInt(ExactitudeExtreme.POWER_STATUS_PREF, ExactitudeExtreme.defaultShowPowerStatus);
        } catch (Exception e) {
            // swallow
        }

        // If phone aware is on, ignore everything but BATTERY_LOW while on the phone
        if (phoneAware != 0 && !intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            // callState belongs to PhoneIntentReceiver. While it reads off-hook, every action
            // except BATTERY_LOW returns here with no state change and no page refresh.
            if (PhoneIntentReceiver.callState == TelephonyManager.CALL_STATE_OFFHOOK) { // on the phone
                return;
            }
        }

        // Battery okay can come while the device still charges; it then keeps the charging state.
        boolean okayWhileCharging = false;
        if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            // The sticky ACTION_BATTERY_CHANGED status decides the branch: charging or full sends
            // BATTERY_OKAY to the charging branch below instead of the on-battery one.
            int status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    .getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            okayWhileCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }

        // An action that matches none of the three branches changes nothing but still reaches the
        // refresh at the end.
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || okayWhileCharging) {
            int timeOutSetting = 0;
            try {
                timeOutSetting = prefs.getInt(ExactitudeExtreme.CHARGING_PREF, ExactitudeExtreme.defaultChargingTimeout);
            } catch (Exception e) {
            }
            batteryState = 2;

            // -1 is the always-on marker and is written as MAX_TIMEOUT.
            if (timeOutSetting != -1) {
                setScreenTimeout(context, timeOutSetting);
            } else {
                setScreenTimeout(context, ExactitudeExtreme.MAX_TIMEOUT);
            }
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY) || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            int timeOutSetting = 0;
            try {
                timeOutSetting = prefs.getInt(ExactitudeExtreme.BATTERY_PREF, ExactitudeExtreme.defaultBatteryTimeout);
            } catch (Exception e) {
                // swallow
            }
            batteryState = 1;

            if (timeOutSetting != -1) {
                setScreenTimeout(context, timeOutSetting);
            } else {
                setScreenTimeout(context, ExactitudeExtreme.MAX_TIMEOUT);
            }
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            int timeOutSetting = 0;
            try {
                timeOutSetting = prefs.getInt(ExactitudeExtreme.LOW_BATTERY_PREF, ExactitudeExtreme.defaultLowBatteryTimeout);
            } catch (Exception e) {
                // swallow
            }
            batteryState = 0;

            if (timeOutSetting != -1) {
                setScreenTimeout(context, timeOutSetting);
            } else {
                setScreenTimeout(context, ExactitudeExtreme.MAX_TIMEOUT);
            }
        }

        // refresh the settings pages while ExactitudeExtreme is resumed
        if (showPower != 0 && ExactitudeExtreme.resumed) {
            // The state and percent are passed, but refreshPages only rebuilds the pages, which
            // then read the static fields themselves.
            ExactitudeExtreme.refreshPages(context, batteryState, batteryPercent);
        }
    }
}
