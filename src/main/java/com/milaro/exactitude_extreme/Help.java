/*
 * Inflates the help layout and nothing more; its helpText view carries the help_text string.
 */
package com.milaro.exactitude_extreme;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help page, opened from the option menu's Help item.
 */
public class Help extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
