/*
 * Runs as one JUnit test so that Robolectric can host the real activity: the battery broadcast
 * goes out first, then the activity is built, the selected tab decides which pager page is read,
 * and the drawn window is saved as a PNG.
 */
package com.milaro.exactitude_extreme;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric is the host here. It plays the device's battery with a sticky
 * ACTION_BATTERY_CHANGED (-Dlevel, percent, default 50; -Dcharging, default false), starts
 * ExactitudeExtreme as Android's launcher does, prints the tab opened and the texts of its page,
 * and writes a screenshot to target/start.png. Run: mvn -q test -Dtest=Start [-Dlevel=10] [-Dcharging=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is false when the property is unset or not "true"; Integer.getInteger
        // falls back to 50 when level is unset or not a number.
        boolean charging = Boolean.getBoolean("charging");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("level", 50))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Built after the sticky broadcast, since creation reads the battery state that picks the
        // tab.
        ExactitudeExtreme activity = Robolectric.buildActivity(ExactitudeExtreme.class).setup().get();

        ActionBar.Tab tab = activity.getActionBar().getSelectedTab();
        System.out.println("Tab: " + tab.getPosition() + " " + tab.getText());
        // Reads the page under the tag the pager adapter gives the selected tab's position, so the
        // texts printed belong to the tab shown.
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab.getPosition()).getView();
        System.out.println(((TextView) page.findViewById(R.id.currentPower)).getText());
        System.out.println(((TextView) page.findViewById(R.id.currentSetting)).getText());

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets draw produce real pixels; the bitmap takes the size the decor
        // view was laid out at during setup.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // target/ is relative to the working directory, the module root under Maven; PNG is
        // lossless, so the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
