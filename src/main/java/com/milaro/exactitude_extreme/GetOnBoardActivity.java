/*
 * Shows the onboard layout and waits on one button, whose click writes a single boolean to the
 * shared settings file and then closes the screen; nothing else is kept.
 */
package com.milaro.exactitude_extreme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * First-run onboarding, opened by ExactitudeExtreme while onboard_finished is not stored. Its
 * button stores onboard_finished so that later starts skip it.
 */
public class GetOnBoardActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboard);

        findViewById(R.id.onboardDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() writes before finish() runs, so a start right after this already reads
                // the flag and skips onboarding, as the first-start test checks.
                getSharedPreferences(ExactitudeExtreme.SETTINGS_FILE, MODE_PRIVATE).edit()
                        .putBoolean(ExactitudeExtreme.ONBOARD_COMPLETE_PREF, true)
                        .commit();
                finish();
            }
        });
    }
}
