/*
 * Drives ExactitudeExtreme under Robolectric: each test fakes the battery with a sticky
 * ACTION_BATTERY_CHANGED, builds the activity, then acts through its pager pages, option menu and
 * broadcasts. The asserts then check stored preferences, the system SCREEN_OFF_TIMEOUT and page
 * texts. Every helper works on one Application and its settings file, statics are reset before
 * each test, and the main looper is idled after sends so that receivers and posted work finish
 * before the asserts.
 */
package com.milaro.exactitude_extreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each feature of the app, then the rules they rest on; the device's battery is a sticky broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ExactitudeExtremeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        // the app's statics outlive a test in Robolectric's sandbox
        ExactitudeExtreme.resumed = false;
        PhoneIntentReceiver.callState = TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Replaces the sticky battery intent with scale 100, so level is the percentage itself;
     * battery(false, 10) reads as 10% discharging, which start() turns into the low-battery tab.
     */
    private void battery(boolean charging, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * The battery goes first because the activity picks its tab and timeout from the sticky intent
     * while it is created; setup() takes it through create, start and resume.
     */
    private ExactitudeExtreme start(boolean charging, int level) {
        battery(charging, level);
        return Robolectric.buildActivity(ExactitudeExtreme.class).setup().get();
    }

    /**
     * Finds a page by the tag the pager adapter gives its fragments; positions 0, 1 and 2 serve
     * the charging, battery and low-battery timeouts as these tests use them.
     */
    private View page(ExactitudeExtreme main, int position) {
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Setting a picker's value in code calls no listener, so the minutes picker's listener is
     * fetched from its shadow and called once; Save only stores after a change, as
     * saveWithoutChangeWritesNothing shows.
     */
    private void pick(View page, int minutes, int seconds) {
        NumberPicker picker = (NumberPicker) page.findViewById(R.id.timeOutPickerMinutes);
        picker.setValue(minutes);
        ((NumberPicker) page.findViewById(R.id.timeOutPickerSeconds)).setValue(seconds);
        // as a user's scroll would
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, minutes);
    }

    /**
     * Hands the real MenuItem from the shadow's options menu to the handler, then idles so a
     * dialog, fragment or started activity exists before the caller asserts.
     */
    private void menu(ExactitudeExtreme main, int id) {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a non-sticky broadcast; idling delivers it to every receiver registered for the action
     * before the caller asserts.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * -2 comes back only when no value is stored, which keeps it apart from -1 and from any real
     * timeout.
     */
    private int systemTimeout() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -2);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(ExactitudeExtreme.SETTINGS_FILE, 0);
    }

    // start: the current state's tab opens and its timeout is applied; pager and tabs stay in step
    @Test
    public void startOpensCurrentStateTabAndAppliesItsTimeout() {
        ExactitudeExtreme main = start(false, 10);
        ActionBar bar = main.getActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

        assertEquals(2, bar.getSelectedNavigationIndex());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(ExactitudeExtreme.defaultLowBatteryTimeout, systemTimeout());
        assertEquals("Current setting: 0:29", text(page(main, 2), R.id.currentSetting));

        // Moving the pager moves the tab selection, and selecting a tab moves the pager, so each
        // side listens to the other.
        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
    }

    // onboarding opens until its button stores onboard_finished
    @Test
    public void onboardingOpensOnFirstStartOnly() {
        // The first start launches onboarding because the flag is not stored yet; its intent is
        // then built into a real activity.
        Intent onboarding = shadowOf(start(false, 50)).getNextStartedActivity();
        assertEquals(GetOnBoardActivity.class.getName(), onboarding.getComponent().getClassName());

        GetOnBoardActivity onboard = Robolectric.buildActivity(GetOnBoardActivity.class, onboarding).setup().get();
        onboard.findViewById(R.id.onboardDoneButton).performClick();
        assertTrue(onboard.isFinishing());
        assertTrue(prefs().getBoolean(ExactitudeExtreme.ONBOARD_COMPLETE_PREF, false));

        // With the flag committed, the second start launches nothing, so the next started activity
        // is null.
        assertEquals(null, shadowOf(start(false, 50)).getNextStartedActivity());
    }

    // without WRITE_SETTINGS: the system screen is asked for, the user is told, the value stays
    @Test
    public void withoutWriteSettingsAsksForItAndLeavesSystemValue() {
        // Denies this package the write-settings app op, so the activity finds itself without the
        // permission.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // The flag goes in first so that the only started activity is the settings request, not
        // onboarding.
        prefs().edit().putBoolean(ExactitudeExtreme.ONBOARD_COMPLETE_PREF, true).commit();

        start(false, 50);

        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        assertEquals(app.getString(R.string.permissions_advice), ShadowToast.getTextOfLatestToast());
        // The value written at the top of the test is untouched, so nothing reached the system
        // settings.
        assertEquals(60000, systemTimeout());
    }

    // Save stores, shows and applies; a power broadcast applies its state's timeout
    // (-1 as MAX_TIMEOUT) and refreshes the pages, which keep the value just saved
    @Test
    public void saveAndPowerBroadcastApplyTimeoutsAndRefreshPages() {
        ExactitudeExtreme main = start(false, 50);
        // 3 minutes 5 seconds gives 3 × 60000 + 5 × 1000 = 185000 ms, stored under BATTERY_PREF
        // and applied at once because the device is on battery.
        pick(page(main, 1), 3, 5);
        page(main, 1).findViewById(R.id.saveButton).performClick();

        assertEquals(185000, prefs().getInt(ExactitudeExtreme.BATTERY_PREF, 0));
        assertEquals(185000, systemTimeout());
        assertEquals("Current setting: 3:05", text(page(main, 1), R.id.currentSetting));

        // Written straight to the file, past the page, so the broadcast path alone has to read -1
        // and turn it into MAX_TIMEOUT.
        prefs().edit().putInt(ExactitudeExtreme.CHARGING_PREF, -1).commit();
        broadcast(Intent.ACTION_POWER_CONNECTED);

        assertEquals(ExactitudeExtreme.MAX_TIMEOUT, systemTimeout());
        // The readout says Charging while the sticky intent still reports discharging, so the
        // connected action decides the state and only the level comes from the sticky intent.
        assertEquals("Charging: 50%", text(page(main, 1), R.id.currentPower));
        assertEquals("Current setting: 3:05", text(page(main, 1), R.id.currentSetting));

        // once the user has backed out, a broadcast still applies but refreshes no page
        main.onBackPressed();
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        // The disconnect brings back 185000, and the Charging text left standing is what shows
        // that the page went unrefreshed.
        assertEquals(185000, systemTimeout());
        assertEquals("Charging: 50%", text(page(main, 1), R.id.currentPower));

        // battery okay while the device still charges keeps the charging timeout
        battery(true, 20);
        // The sticky intent now reports charging at 20%, so battery okay lands on the charging
        // state and its -1, not on the battery timeout.
        broadcast(Intent.ACTION_BATTERY_OKAY);
        assertEquals(ExactitudeExtreme.MAX_TIMEOUT, systemTimeout());
    }

    @Test
    public void saveWithoutChangeWritesNothing() {
        ExactitudeExtreme main = start(false, 50);
        page(main, 1).findViewById(R.id.saveButton).performClick();
        // Save with untouched pickers leaves no BATTERY_PREF key at all, not even a default.
        assertFalse(prefs().contains(ExactitudeExtreme.BATTERY_PREF));
    }

    // always on stores -1 and applies MAX_TIMEOUT once; a second press does nothing
    @Test
    public void alwaysOnStoresMinusOneAndAppliesMaxTimeoutOnce() {
        // Started while charging, so page 0's always-on button works on the charging preference.
        View page = page(start(true, 50), 0);
        page.findViewById(R.id.alwaysOnButton).performClick();

        assertEquals(-1, prefs().getInt(ExactitudeExtreme.CHARGING_PREF, 0));
        assertEquals(ExactitudeExtreme.MAX_TIMEOUT, systemTimeout());
        assertEquals(app.getString(R.string.always_on_setting), text(page, R.id.currentSetting));
        assertEquals(0, ((NumberPicker) page.findViewById(R.id.timeOutPickerMinutes)).getValue());

        // A system value set behind the app stays after the second press, so with -1 already
        // stored the button neither stores nor applies.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
        page.findViewById(R.id.alwaysOnButton).performClick();
        assertEquals(1000, systemTimeout());
    }

    @Test
    public void alwaysOnAt821RestylesPageAndSavesNothing() {
        // The pickers are set to 8 minutes 21 seconds without calling the listener; always on at
        // that value swaps the button texts and the control background instead of storing
        // anything.
        View page = page(start(false, 50), 1);
        ((NumberPicker) page.findViewById(R.id.timeOutPickerMinutes)).setValue(8);
        ((NumberPicker) page.findViewById(R.id.timeOutPickerSeconds)).setValue(21);
        page.findViewById(R.id.alwaysOnButton).performClick();

        assertEquals(app.getString(R.string.cs_ee_1), text(page, R.id.saveButton));
        assertEquals(app.getString(R.string.cs_ee_2), text(page, R.id.alwaysOnButton));
        assertEquals(R.drawable.ee_background,
                shadowOf(page.findViewById(R.id.control).getBackground()).getCreatedFromResId());
        assertFalse(prefs().contains(ExactitudeExtreme.BATTERY_PREF));
    }

    // the power status readout, turned off and on by the menu
    @Test
    public void showPowerStatusMenuTogglesReadout() {
        ExactitudeExtreme main = start(false, 50);
        // The power readout is on before any menu press, showing state and level.
        assertEquals("On battery: 50%", text(page(main, 1), R.id.currentPower));

        menu(main, R.id.options_group_show_power_status);
        assertEquals(app.getString(R.string.cs_no), text(page(main, 1), R.id.currentPower));
        // Each press flips POWER_STATUS_PREF between 0 and 1, and while it is off the readout
        // shows cs_no.
        assertEquals(0, prefs().getInt(ExactitudeExtreme.POWER_STATUS_PREF, -1));

        menu(main, R.id.options_group_show_power_status);
        assertEquals("On battery: 50%", text(page(main, 1), R.id.currentPower));
        assertEquals(1, prefs().getInt(ExactitudeExtreme.POWER_STATUS_PREF, -1));
    }

    // phone aware: explanation, request, and stored on once granted
    @Test
    public void phoneAwareMenuAsksForPhoneStateAndStoresOnceGranted() {
        ExactitudeExtreme main = start(false, 50);
        // Phone aware first shows an explanation dialog and stores 0; nothing turns it on before a
        // grant.
        menu(main, R.id.options_group_phone_aware);

        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, prefs().getInt(ExactitudeExtreme.PHONE_AWARE_PREF, -1));
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.Manifest.permission.READ_PHONE_STATE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // A grant delivered with request code 2 is what stores 1.
        main.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, prefs().getInt(ExactitudeExtreme.PHONE_AWARE_PREF, -1));
    }

    // during a call only battery low is applied; back to idle applies the current state
    @Test
    public void offHookCallIgnoresPowerBroadcastsButBatteryLow() {
        battery(false, 50);
        // Phone aware is stored on directly and a known 5000 is set, so any later change comes
        // from the app.
        prefs().edit().putInt(ExactitudeExtreme.PHONE_AWARE_PREF, 1).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5000);

        // Not idled here: the idle inside the next broadcast() call delivers both sends in order,
        // so the call is off the hook before power connected arrives.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(5000, systemTimeout());
        // Battery low is the one action still applied during a call.
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertEquals(ExactitudeExtreme.defaultLowBatteryTimeout, systemTimeout());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // Back to idle reruns updateBatteryState, which finds 50% discharging and applies
        // defaultBatteryTimeout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExactitudeExtreme.defaultBatteryTimeout, systemTimeout());
    }

    // charging outranks a low level; the low threshold is inclusive
    @Test
    public void chargingOutranksLowLevelAndLowThresholdIsInclusive() {
        // 10% while charging still gets the charging timeout, so charging is checked before the
        // level.
        battery(true, 10);
        BatteryLevelReceiver.updateBatteryState(app);
        assertEquals(ExactitudeExtreme.defaultChargingTimeout, systemTimeout());

        battery(false, 15);
        BatteryLevelReceiver.updateBatteryState(app);
        assertEquals(ExactitudeExtreme.defaultLowBatteryTimeout, systemTimeout());
    }

    // the menu's Help, About and Contact
    @Test
    public void menuOpensHelpAboutAndContact() {
        ExactitudeExtreme main = start(false, 50);
        // Drops the onboarding intent left by start() so that the next started activity is the one
        // the menu sends.
        shadowOf(app).clearNextStartedActivities();

        menu(main, R.id.help);
        Intent help = shadowOf(main).getNextStartedActivity();
        // The Help intent is built into a real activity so that its text can be read.
        Help helpScreen = Robolectric.buildActivity(Help.class, help).setup().get();
        assertEquals(app.getString(R.string.help_text), text(helpScreen.getWindow().getDecorView(), R.id.helpText));

        menu(main, R.id.info);
        // About is a support DialogFragment under the tag About_Dialog; its currentAPK view shows
        // the version name.
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("About_Dialog");
        assertEquals("Version 1.0", text(about.getView(), R.id.currentAPK));

        menu(main, R.id.contact);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // Contact starts a VIEW intent on a mailto address whose query carries a subject.
        assertTrue(mail.getDataString().startsWith("mailto:feedback@app-support.example?subject="));
    }
}
