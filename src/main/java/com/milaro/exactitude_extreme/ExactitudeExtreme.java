/*
 * Hosts the settings screen: three swipeable pages, tied to action-bar tabs, each editing one
 * stored screen timeout (charging, on battery, low battery) in milliseconds, with -1 for always
 * on. onStart loads the stored values into static fields, and the pager adapter hands each page
 * its value and preference key. Saving a page writes the preference and calls
 * BatteryLevelReceiver.updateBatteryState, so the timeout for the current power state is applied
 * at once. The preferences file, the static adapter reference and the resumed flag are shared with
 * BatteryLevelReceiver, which uses them to rebuild the pages when power changes. The options menu
 * toggles phone awareness, which needs READ_PHONE_STATE, and the power readout.
 */
package com.milaro.exactitude_extreme;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * The ExactitudeExtreme class contains:
 * The main activity and view for the application, with one screen timeout
 * settings page each for charging, battery and low battery.
 */

public class ExactitudeExtreme extends FragmentActivity implements ActionBar.TabListener {
    /**
     * File and key names are shared with BatteryLevelReceiver; renaming any of them leaves values
     * already stored under the old name unread.
     */
    static final String         SETTINGS_FILE                   = "exactitude_extreme_prefs";
    static final String         BATTERY_PREF                    = "current_battery_timeout";
    static final String         CHARGING_PREF                   = "current_charging_timeout";
    static final String         LOW_BATTERY_PREF                = "current_low_battery_timeout";
    static final String         PHONE_AWARE_PREF                = "phone_aware";
    static final String         POWER_STATUS_PREF               = "show_power_status";
    static final String         ONBOARD_COMPLETE_PREF           = "onboard_finished";
    static final int            MAX_TIMEOUT                     = 599940000; // 9999 minutes in milliseconds
    private static final int    PHONE_PERMISSIONS_REQUEST_CODE  = 2;

    /**
     * Defaults are in milliseconds: 149000 is 149 s, which the pickers show as 2 min 29 s.
     */
    static int                  defaultChargingTimeout          = 149000;
    static int                  defaultBatteryTimeout           = 89000;
    static int                  defaultLowBatteryTimeout        = 29000;
    /**
     * The fraction of full charge at or below which BatteryLevelReceiver picks the low battery
     * timeout.
     */
    static float                lowBatteryThreshold             = 0.15f;
    static int                  defaultPhoneAware               = 0; // off
    static int                  defaultShowPowerStatus          = 1; // on
    static boolean              defaultOnboardFinished          = false;

    /**
     * In-memory copies loaded in onStart. The three timeouts seed the pages built by
     * SettingsPagerAdapter.getItem, and phoneAware and showPowerStatus drive the menu check marks.
     */
    static int                  phoneAware;
    static int                  showPowerStatus;
    static int                  chargingTimeout;
    static int                  batteryTimeout;
    static int                  lowBatteryTimeout;
    static boolean              onboardFinished;

    /**
     * Static so BatteryLevelReceiver can reach the pages through refreshPages; null until onCreate
     * runs and again after onDestroy.
     */
    private static SettingsPagerAdapter pagerAdapter            = null;
    /**
     * Set true in onResume and cleared only in onBackPressed; BatteryLevelReceiver refreshes the
     * pages only while it is true.
     */
    public static  boolean      resumed                         = false;

    private void requestWriteSettings(Context context) {
        // Opens the system page where the user grants WRITE_SETTINGS for this package. The result
        // is not awaited, and BatteryLevelReceiver checks canWrite again before every write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android 6.0
            // is WRITE_SETTINGS permission granted?
            if (!Settings.System.canWrite(context)) {
                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                goToSettings.setData(Uri.parse("package:" + context.getPackageName()));
                // Needed because onCreate passes the application context, which cannot start an
                // activity without a new task.
                goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goToSettings);
            }
        }
    }

    /**
     * batteryState and batteryLevel are unused. Because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged makes the ViewPager drop and re-add every page, so each view is rebuilt
     * and rereads the shared power fields. Does nothing while the adapter is null.
     */
    public static void refreshPages(Context context, int batteryState, int batteryLevel) {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An untitled dialog showing the installed version name.
     */
    public static class AboutDialogFragment extends DialogFragment {
        TextView apkVersionText = null;

        static AboutDialogFragment newInstance() {
            AboutDialogFragment adf = new AboutDialogFragment();
            adf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            return adf;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.about_dialog, container, false);
            // The blank title stays if the package lookup fails.
            String title = " ";
            apkVersionText = (TextView) v.findViewById(R.id.currentAPK);
            PackageManager manager = v.getContext().getPackageManager();
            PackageInfo info = null;

            try {
                info = manager.getPackageInfo(v.getContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (info != null) {
                title = "Version " + info.versionName;
            }

            if (apkVersionText != null) {
                apkVersionText.setText(title);
            }

            return v;
        }
    }
    
    /**
     * One timeout page: two pickers for minutes and seconds, a save button that stores them, and
     * an always-on button that stores -1. Values arrive through the arguments bundle and are read
     * in onCreate; onAttach, which runs first, sets context for the power readout.
     */
    public static class TimeoutSettingsFragment extends Fragment {
        private int backgroundRes;
        private LinearLayout control;
        private NumberPicker minutesPicker;
        private NumberPicker secondsPicker;
        private NumberPicker.Formatter twoDigitFormatter;
        private TextView currentPowerText;
        private TextView currentSettingText;
        private Button saveButton;
        private Button alwaysOnButton;
        private int timeoutMillis;
        private boolean hasChanges;
        private String settingName;
        Context context = null;

        /**
         * Keys cns, cct and r carry the preference key, the timeout in milliseconds and the
         * background drawable; onCreate reads the same keys back.
         */
        public static TimeoutSettingsFragment newInstance(String name, int timeout, int backgroundRes) {
            TimeoutSettingsFragment tsf = new TimeoutSettingsFragment();

            Bundle args = new Bundle();
            args.putString("cns", name);
            args.putInt("cct", timeout);
            args.putInt("r", backgroundRes);
            tsf.setArguments(args);

            return tsf;
        }

        private void updateCurrentPower() {
            // Falls back to the no-status text when the readout is turned off, or when
            // batteryState is outside 0..2, for example -1 before any update.
            String powerStatus = getString(R.string.cs_no);

            if (showPowerStatus == 1) {
                int level = BatteryLevelReceiver.batteryPercent;
                String fmt;

                switch(BatteryLevelReceiver.batteryState) {
                    case 0:
                        fmt = context.getString(R.string.cs_low);
                        // Each format string receives the last batteryPercent.
                        powerStatus = String.format(fmt, level);
                        break;
                    case 1:
                        fmt = context.getString(R.string.cs_battery);
                        powerStatus = String.format(fmt, level);
                        break;
                    case 2:
                        fmt = context.getString(R.string.cs_charging);
                        powerStatus = String.format(fmt, level);
                        break;
                }
            }
            if (currentPowerText != null) {
                currentPowerText.setText(powerStatus);
                currentPowerText.postInvalidate();
            }
        }

        /**
         * timeoutMode 1 stores always on (-1); any other value stores the pickers' minutes and
         * seconds.
         */
        private void applyTimeoutMode(int timeoutMode) {
            int setting;

            if (timeoutMode == 1) { // ALWAYS ON mode
                setting = -1;
                minutesPicker.setValue(0);
                secondsPicker.setValue(0);
                timeoutMillis = setting;
                currentSettingText.setText(R.string.always_on_setting);
                alwaysOnButton.setTextColor(getResources().getColor(R.color.ao_inactive));
                alwaysOnButton.setAlpha(0.6f);
            } else {
                // Clearing focus first makes a picker commit a value still being typed before
                // getValue reads it.
                minutesPicker.clearFocus();
                secondsPicker.clearFocus();
                int minutes = minutesPicker.getValue();
                int seconds = secondsPicker.getValue();
                // For example, 2 min 29 s gives 2*60000 + 29*1000 = 149000 ms; the picker ranges
                // cap this at 99 min 59 s, or 5999000 ms.
                setting = minutes * 60000 + seconds * 1000;
                timeoutMillis = setting;
                currentSettingText.setText(String.format(getString(R.string.current_setting), minutes, seconds));
                alwaysOnButton.setTextColor(getResources().getColor(R.color.active_button_text_color));
                alwaysOnButton.setAlpha(1f);
            }

            // The preference is committed before updateBatteryState runs, because that method
            // reads the timeout back from the preferences file to apply it.
            saveIntWithContext(context, settingName, setting);
            // kept in the arguments too, so a fragment recreated from them shows the saved value
            getArguments().putInt("cct", setting);
            // Applies the new value to the system at once if this page matches the current power
            // state; otherwise it reapplies that state's own timeout.
            BatteryLevelReceiver.updateBatteryState(getActivity());

            // Save stays dimmed until a picker moves again.
            hasChanges = false;
            saveButton.setTextColor(getResources().getColor(R.color.save_inactive));
            saveButton.setAlpha(0.6f);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.settings_control, container, false);
            control = (LinearLayout) v.findViewById(R.id.control);
            control.setBackgroundResource(backgroundRes);

            currentPowerText    = (TextView) v.findViewById(R.id.currentPower);
            currentSettingText  = (TextView) v.findViewById(R.id.currentSetting);
            // Pads the seconds to two digits, so 5 shows as 05; the minutes picker keeps its
            // default formatting.
            twoDigitFormatter   = new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    return String.format("%02d", i);
                }
            };

            minutesPicker   = (NumberPicker) v.findViewById(R.id.timeOutPickerMinutes);
            minutesPicker.setMinValue(0);
            minutesPicker.setMaxValue(99);
            minutesPicker.setWrapSelectorWheel(true);
            // Any picker movement, even back to the saved value, marks the page as changed and
            // lights the save button.
            minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    hasChanges = true;
                    saveButton.setTextColor(getResources().getColor(R.color.active_button_text_color));
                    saveButton.setAlpha(1f);
                }
            });


            secondsPicker   = (NumberPicker) v.findViewById(R.id.timeOutPickerSeconds);
            secondsPicker.setMinValue(0);
            secondsPicker.setMaxValue(59);
            secondsPicker.setFormatter(twoDigitFormatter);
            secondsPicker.setWrapSelectorWheel(true);
            secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    hasChanges = true;
                    saveButton.setTextColor(getResources().getColor(R.color.active_button_text_color));
                    saveButton.setAlpha(1f);
                }
            });

            saveButton      = (Button) v.findViewById(R.id.saveButton);
            alwaysOnButton  = (Button) v.findViewById(R.id.alwaysOnButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasChanges) {
                        // nothing to save
                        return;
                    }

                    applyTimeoutMode(0);
                }
            });
            alwaysOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int    minutes = minutesPicker.getValue();
                    int    seconds = secondsPicker.getValue();

                    // With the pickers at 8 and 21, the page swaps its background and button texts
                    // and returns without saving anything.
                    if (minutes == 8 && seconds == 21) {
                        control.setBackgroundResource(R.drawable.ee_background);
                        saveButton.setTextColor(getResources().getColor(R.color.active_button_text_color));
                        saveButton.setAlpha(1f);
                        saveButton.setText(R.string.cs_ee_1);
                        alwaysOnButton.setTextColor(getResources().getColor(R.color.active_button_text_color));
                        alwaysOnButton.setAlpha(1f);
                        alwaysOnButton.setText(R.string.cs_ee_2);
                        return;
                    }

                    if (timeoutMillis == -1) {
                        return; // already on always on
                    }

                    applyTimeoutMode(1);
                }
            });

            // toSeconds truncates toward zero, so the -1 always-on marker becomes 0 s and the
            // pickers show 0:00; 149000 ms becomes 149 s, split into 2 min and 29 s.
            int totalSeconds  = (int) TimeUnit.MILLISECONDS.toSeconds(timeoutMillis);
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds - (minutes * 60);

            // -1 means always on
            if (timeoutMillis == -1) {
                currentSettingText.setText(R.string.always_on_setting);
            } else {
                currentSettingText.setText(String.format(getString(R.string.current_setting), minutes, seconds));
            }

            minutesPicker.setValue(minutes);
            secondsPicker.setValue(seconds);

            hasChanges = false;
            saveButton.setTextColor(getResources().getColor(R.color.save_inactive));
            saveButton.setAlpha(0.6f);

            // Only the always-on state dims the button here; otherwise it keeps the styling from
            // the layout.
            if (timeoutMillis == -1) {
                alwaysOnButton.setTextColor(getResources().getColor(R.color.ao_inactive));
                alwaysOnButton.setAlpha(0.6f);
            }

            updateCurrentPower();
            return v;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Kept for updateCurrentPower, which uses it to load the format strings.
            context = activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // onCreate runs after onAttach and before onCreateView, so these fields are set when
            // the view is built.
            settingName = getArguments().getString("cns");
            timeoutMillis = getArguments().getInt("cct");
            backgroundRes = getArguments().getInt("r");
            hasChanges = false;
        }

        @Override
        public void setUserVisibleHint(boolean value) {
            super.setUserVisibleHint(value);
        }

        @Override
        public void onResume() {
            super.onResume();

            // update the current power readout
            updateCurrentPower();
        }
    }

    /**
     * Maps pages 0, 1 and 2 to charging, battery and low battery. The order must match the tabs
     * added in onCreate and the page chosen in onResume.
     */
    public class SettingsPagerAdapter extends FragmentPagerAdapter {
        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object obj) {
            // Reporting every page as changed makes notifyDataSetChanged rebuild all views instead
            // of keeping them.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            int    timeout = 0;
            int    bgRes = 0;
            String settingName = null;

            switch(i) {
                case 0:
                    settingName = CHARGING_PREF;
                    // Reads the static timeout as loaded by onStart at the moment the page is
                    // created.
                    timeout = chargingTimeout;
                    bgRes   = R.drawable.charging_background;
                    break;
                case 1:
                    settingName = BATTERY_PREF;
                    timeout     = batteryTimeout;
                    bgRes       = R.drawable.battery_background;
                    break;
                case 2:
                    settingName = LOW_BATTERY_PREF;
                    timeout     = lowBatteryTimeout;
                    bgRes       = R.drawable.low_background;
                    break;
                default:
                    break;
            }

            if (settingName != null) {
                return TimeoutSettingsFragment.newInstance(settingName, timeout, bgRes);
            }

            // Positions outside 0..2 yield null; getCount keeps the pager from asking for them.
            return null;
        }

        @Override
        public int getCount() {
            return 3; // three total pages
        }
    }

    private ViewPager pager;
    /**
     * Opens the preferences file if prefs has not been set yet. commit writes synchronously, so
     * any read that follows sees the new value.
     */
    private void saveInt(String settingName, int newValue) {
        if (prefs == null) {
            prefs = getApplicationContext().getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(settingName, newValue);
        editor.commit();
    }

    /**
     * The static twin of saveInt for the fragments, which have only a Context; both share the same
     * cached prefs.
     */
    private static void saveIntWithContext(Context context, String settingName, int newValue) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(settingName, newValue);
        editor.commit();
    }

    /**
     * A cached handle shared by both save methods; onCreate and onStart reassign it.
     */
    private static SharedPreferences prefs;
    /**
     * Hides the soft keyboard for the focused view, for example one left open by a picker's text
     * field when the tab changes.
     */
    private void hideKeyboard() {
        View focused = this.getCurrentFocus();

        if (focused == null) {
            return; // just exit
        }

        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // only hide when the input method is active
        if (mgr.isActive()) {
            mgr.hideSoftInputFromWindow(focused.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Returns true only when READ_PHONE_STATE is already granted. Otherwise either branch shows a
     * dialog whose yes button requests the permission, and the method returns false at once; the
     * outcome arrives later in onRequestPermissionsResult.
     */
    private boolean checkPhonePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // we don't have permissions, ask for them
            AlertDialog.Builder builder;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
                // we have denied it already. Give user context the permission is needed
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.phone_permission_text1);
                builder.setMessage(R.string.phone_permission_text2);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(ExactitudeExtreme.this,
                                new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                PHONE_PERMISSIONS_REQUEST_CODE);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // explain why we need the permission, then ask for it
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.phone_permission_text1);
                builder.setMessage(R.string.phone_permission_text2);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(ExactitudeExtreme.this,
                                new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                PHONE_PERMISSIONS_REQUEST_CODE);
                    }
                });

                AlertDialog explanationAlert = builder.create();
                explanationAlert.show();
            }

            return false;
        }

        return true;
    }

    /**
     * Builds a mailto URI with an encoded subject and an empty body, and hands it to the app that
     * handles ACTION_VIEW for it.
     */
    private void sendFeedbackEmail() {
        Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
        StringBuilder builder = new StringBuilder();
        builder.append("mailto:");
        builder.append("feedback@app-support.example");
        builder.append("?subject=");
        builder.append(Uri.encode("Exactitude Pro User Feedback"));
        builder.append("&body=");
        builder.append(Uri.encode(""));

        feedbackIntent.setData(Uri.parse(builder.toString()));
        startActivity(feedbackIntent);
    }

    void showAboutDialog() {
        AboutDialogFragment.newInstance().show(getSupportFragmentManager(), "About_Dialog");
    }

    @Override
    public void onBackPressed() {
        // Cleared before leaving, so BatteryLevelReceiver stops refreshing the pages.
        resumed = false;

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Cached here so the static save methods can reuse it.
        prefs = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        onboardFinished = prefs.getBoolean(ONBOARD_COMPLETE_PREF, defaultOnboardFinished);

        // Onboarding is started on top when not yet marked finished; this activity keeps setting
        // itself up underneath.
        if (!onboardFinished) {
            Intent onboardintent = new Intent(this, GetOnBoardActivity.class);
            startActivity(onboardintent);
        }

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create adapter for the view pager
        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Swipes select the matching tab; onTabSelected does the reverse for tab taps.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Add the tabs that will appear on the top.
        actionBar.addTab(actionBar.newTab().setText(R.string.charging_tab).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.battery_tab).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.low_tab).setTabListener(this));

        // request write settings permission at runtime
        requestWriteSettings(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.options:
                break;
            case R.id.options_group_phone_aware:
                // The item's current check state decides the direction: a checked item turns the
                // option off.
                if (item.isChecked()) {
                    phoneAware = 0;
                    item.setChecked(false);
                } else {
                    // Without the permission, phoneAware keeps its value and the menu is rebuilt
                    // from it; a later grant sets the value in onRequestPermissionsResult.
                    if (checkPhonePermission()) {
                        phoneAware = 1;
                        item.setChecked(true);
                    } else {
                        // refresh menu value as the user hasn't given permission yet
                        invalidateOptionsMenu();
                    }
                }

                // Saved on every path, including the unchanged value while permission is pending.
                saveInt(PHONE_AWARE_PREF, phoneAware);

                break;
            case R.id.options_group_show_power_status:
                if (item.isChecked()) {
                    showPowerStatus = 0;
                    item.setChecked(false);
                } else {
                    showPowerStatus = 1;
                    item.setChecked(true);
                }

                saveInt(POWER_STATUS_PREF, showPowerStatus);

                // force the readout to change right away
                BatteryLevelReceiver.updateBatteryState(this);
                // Rebuilding the pages makes each readout pick up the new showPowerStatus.
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                return true;
            case R.id.help:
                Intent helpIntent = new Intent(this, Help.class);
                startActivity(helpIntent);
                return true;
            case R.id.info:
                showAboutDialog();
                return true;
            case R.id.contact:
                sendFeedbackEmail();
                return true;
            default:
                return false;
        }

        // Reached only from the cases that break out of the switch.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;

        item = menu.findItem(R.id.options_group_phone_aware);
        // Check marks come from the static fields, so invalidateOptionsMenu in
        // onOptionsItemSelected restores the unchecked state while permission is pending.
        if (phoneAware == 0) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }

        item = menu.findItem(R.id.options_group_show_power_status);
        if (showPowerStatus == 0) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Only the first result is checked, since checkPhonePermission requests a single
        // permission.
        boolean granted = false;

        switch (requestCode) {
            case PHONE_PERMISSIONS_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                }
                break;
            }
        }

        // A denial changes nothing; phoneAware keeps its earlier value.
        if (granted) {
            phoneAware = 1;
            saveInt(PHONE_AWARE_PREF, phoneAware);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the activity as showing, so BatteryLevelReceiver refreshes its pages.
        resumed = true;

        int tabToSelect = 1;
        // Reapplies the timeout for the current power state on each resume and refreshes
        // batteryState, which then picks the page: state 0 (low) goes to page 2, 1 (battery) to
        // page 1, 2 (charging) to page 0, and any other value keeps page 1.
        BatteryLevelReceiver.updateBatteryState(this);
        switch (BatteryLevelReceiver.batteryState) {
            case 0:
                tabToSelect = 2;
                break;
            case 1:
                tabToSelect = 1;
                break;
            case 2:
                tabToSelect = 0;
                break;
        }
        pager.setCurrentItem(tabToSelect);
    }

    @Override
    protected void onStart() {
        super.onStart();

        prefs = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        phoneAware      = prefs.getInt(PHONE_AWARE_PREF, defaultPhoneAware);

        if (phoneAware == 1) {
            // A stored 1 counts only while the permission is still granted; the stored preference
            // itself is left unchanged.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                phoneAware = 0;
            }
        }

        showPowerStatus = prefs.getInt(POWER_STATUS_PREF, defaultShowPowerStatus);
        // These values feed SettingsPagerAdapter.getItem when the pages are created.
        chargingTimeout = prefs.getInt(CHARGING_PREF, defaultChargingTimeout);
        batteryTimeout  = prefs.getInt(BATTERY_PREF, defaultBatteryTimeout);
        lowBatteryTimeout = prefs.getInt(LOW_BATTERY_PREF, defaultLowBatteryTimeout);
        onboardFinished = prefs.getBoolean(ONBOARD_COMPLETE_PREF, defaultOnboardFinished);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // drop the static reference to this activity's adapter unless a newer activity replaced it
        if (pagerAdapter == pager.getAdapter()) {
            pagerAdapter = null;
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Tab position equals page index, because the tabs are added in page order.
        int position = tab.getPosition();
        pager.setCurrentItem(position);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // hide keyboard
        hideKeyboard();
    }
}
