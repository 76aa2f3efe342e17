package com.mediatek.mdlogger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/** A usable SD root of the test's own and an idle native logger, reset through MDLoggerJNI. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggerTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected File sd;
    protected MDLoggerTest screen;

    @Before
    public void setUpLogger() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sd = tmp.newFolder("card");
        // Each test gets its own SD root in the temporary folder.
        ShadowSystemProperties.override("debug.log2sd.defaultpath", sd.getPath());
        // 1000000 free blocks of 4 KB is about 3.8 GB, enough that no start is refused for space.
        freeBlocks(1000000);
        // the shell, which sends the logger's commands, holds DUMP
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        // The native logger state outlives a test, so it is reset to idle with auto start off
        // before each one.
        MDLoggerJNI.resetModem();
        MDLoggerJNI.setAutoStartMDLoggingMode(0);
    }

    /** Free space of the SD root in 4 KB blocks. */
    protected void freeBlocks(int blocks) {
        // The total stays at 2000000 blocks; free and available move together. For example, 100 *
        // 256 blocks is 100 MB.
        ShadowStatFs.registerStats(sd, 2000000, blocks, blocks);
    }

    /** A sparse file of the given size under <sd>/mtklog/mdlog/. */
    protected void makeLog(String path, long bytes) throws Exception {
        File f = new File(sd, "mtklog/mdlog/" + path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its size without writing data, so even 600 MB logs cost
            // nothing.
            r.setLength(bytes);
        }
    }

    protected SharedPreferences query() {
        return app.getSharedPreferences("PREF_LOG_QUERY_TABLE", Context.MODE_PRIVATE);
    }

    /** Opens the launcher activity that the manifest declares, as a launcher does. */
    protected MDLoggerTest open() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if the manifest declares no launcher activity for this package.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        screen = (MDLoggerTest) Robolectric.buildActivity(MDLoggerTest.class, main).setup().get();
        return screen;
    }

    protected String modeText() {
        return ((TextView) screen.findViewById(R.id.txtCurrentMode)).getText().toString();
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        idleMain();
    }

    /** Hands the next service intent that the app started to MDLoggerService, as the system does. */
    protected MDLoggerService startNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(MDLoggerService.class, intent).create().startCommand(0, 1).get();
    }

    /** Starts a new SD session from the screen; returns the service that the start brings up. */
    protected MDLoggerService startSd() {
        // A stored running or paused mode would make the screen open in that state, so each
        // session starts from an empty table.
        query().edit().clear().commit();
        MDLoggerJNI.resetModem();
        open();
        click(R.id.btnStart);
        return startNextService();
    }

    protected String notificationText(MDLoggerService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    protected String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idleMain();
    }

    protected void broadcast(String action) {
        broadcast(new Intent(action));
    }

    protected void idleMain() {
        // Runs only main-looper tasks that are due now; background threads go on by themselves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, with a bound, for a background thread of the app to get done and post back. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; a timeout does not fail here, so callers assert
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleMain();
        }
    }
}
