package com.mediatek.mdlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The screen's jobs (1 to 9), run from MDLoggerTest as a user runs them. */
public class ScreenTest extends LoggerTestBase {
    private MDLoggerTest screen;

    /** Opens the launcher activity that the manifest declares, as a launcher does. */
    private MDLoggerTest open() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        screen = (MDLoggerTest) Robolectric.buildActivity(MDLoggerTest.class, main).setup().get();
        return screen;
    }

    private TextView view(int id) {
        return (TextView) screen.findViewById(id);
    }

    @Test
    public void launcherOpensIdleScreen() {
        open();
        assertEquals("Current mode: Idle", view(R.id.txtCurrentMode).getText().toString());
        assertEquals(Color.RED, view(R.id.txtCurrentMode).getCurrentTextColor());
        assertTrue(view(R.id.btnStart).isEnabled());
        assertTrue(view(R.id.btnClearLog).isEnabled());
        assertFalse(view(R.id.btnStop).isEnabled());
        assertEquals("1000", view(R.id.log_size_edit).getText().toString());
    }

    @Test
    public void runningSdSessionOpensGreen() {
        query().edit().putInt("PREF_CURRENT_MODE", 2).putBoolean("PREF_LOG_PAUSED", false).commit();
        open();
        assertEquals("Current mode: SD", view(R.id.txtCurrentMode).getText().toString());
        assertEquals(Color.GREEN, view(R.id.txtCurrentMode).getCurrentTextColor());
        assertFalse(view(R.id.btnStart).isEnabled());
        assertTrue(view(R.id.btnStop).isEnabled());
    }
}
