package com.mediatek.mdlogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

/** A usable SD root of the test's own and an idle native logger, reset through MDLoggerJNI. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggerTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected File sd;

    @Before
    public void setUpLogger() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sd = tmp.newFolder("card");
        ShadowSystemProperties.override("debug.log2sd.defaultpath", sd.getPath());
        freeBlocks(1000000);
        MDLoggerJNI.resetModem();
        MDLoggerJNI.setAutoStartMDLoggingMode(0);
    }

    /** Free space of the SD root in 4 KB blocks. */
    protected void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(sd, 2000000, blocks, blocks);
    }

    protected SharedPreferences query() {
        return app.getSharedPreferences("PREF_LOG_QUERY_TABLE", Context.MODE_PRIVATE);
    }

    /** Hands the next service intent that the app started to MDLoggerService, as the system does. */
    protected MDLoggerService startNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(MDLoggerService.class, intent).create().startCommand(0, 1).get();
    }

    protected String notificationText(MDLoggerService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    protected void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
