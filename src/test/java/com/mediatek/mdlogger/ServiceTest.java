/*
 * Starts MDLoggerService and the app's receiver the ways the system, the shell and Common UI do:
 * boot and custom broadcasts, card mount intents, sticky restarts with a null intent and direct
 * onStartCommand calls. Each test then checks the native logger through MDLoggerJNI, the stored
 * state, the foreground notification and the replies broadcast back to Common UI. Delayed work is
 * reached by advancing the main looper's clock, and work on background threads through the bounded
 * waitFor of the base class.
 */
package com.mediatek.mdlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageVolume;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.time.Duration;
import java.util.List;

/** What the service and the receiver do, from the starts that the host gives them. */
public class ServiceTest extends LoggerTestBase {

    /** The last reply to Common UI, which the service sends 2 s after a start. */
    private Intent lastReply() {
        // Advancing the main looper by 2 s runs the delayed reply. The sent list is then searched
        // from its end, so the newest reply to Common UI wins; null means none was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("CommonUI".equals(sent.get(i).getStringExtra("To"))) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Builds a Common UI request addressed to the modem log, with the request itself, such as
     * Start or Stop, in the Command extra.
     */
    private Intent commonUi(String command) {
        return new Intent("com.mediatek.syslogger.action").putExtra("From", "CommonUI")
                .putExtra("To", "ModemLog").putExtra("Command", command);
    }

    /**
     * A card intent for the test's own SD root, carrying the root's file URI and a mounted
     * StorageVolume in the storage_volume extra.
     */
    private Intent card(String action) {
        StorageVolume volume = new StorageVolumeBuilder("sd", sd, "SD", UserHandle.CURRENT, "mounted").build();
        return new Intent(action, Uri.fromFile(sd)).putExtra("storage_volume", volume);
    }

    /**
     * Boot with auto-start 1 but an idle modem starts the service with ActivityStartService 5,
     * which stores mode 0 as paused and keeps auto-start 1. Once native logging runs in mode 2,
     * the same boot gives ActivityStartService 1 and the service records MODE_SD.
     * AUTOSTART_COMPLETE maps to 1 and AUTO_TEST_START_MDLOGGER to 4, while a Common UI intent
     * without a command starts nothing.
     */
    @Test
    public void startsFromOutside() {
        MDLoggerJNI.setAutoStartMDLoggingMode(1);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(5, shadowOf(app).peekNextStartedService().getIntExtra("ActivityStartService", 0));
        startNextService();
        assertEquals(0, query().getInt("PREF_CURRENT_MODE", -1));
        assertTrue(query().getBoolean("PREF_LOG_PAUSED", false));
        assertEquals(1, query().getInt("PREF_AUTO_START", -1));

        MDLoggerJNI.startMDLogging(2);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("ActivityStartService", 0));
        MDLoggerService service = startNextService();
        assertEquals("MODE_SD", app.getSharedPreferences("PREF_LOG_STATE", Context.MODE_PRIVATE)
                .getString("KEY_LOG_STATE", null));
        assertEquals("Modem log is started", notificationText(service));

        broadcast("com.mediatek.mdlogger.AUTOSTART_COMPLETE");
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("ActivityStartService", 0));
        broadcast("com.mediatek.mdlogger.AUTO_TEST_START_MDLOGGER");
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra("ActivityStartService", 0));
        broadcast(new Intent("com.mediatek.syslogger.action").putExtra("From", "CommonUI"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A restart with a null intent is declined as START_NOT_STICKY while the modem is idle. When
     * native logging already runs in mode 2, the service answers START_STICKY, stores the mode,
     * shows the started notification and still reacts to a PAUSE broadcast.
     */
    @Test
    public void stickyRestartRebuildsRunningState() throws Exception {
        MDLoggerService idle = Robolectric.buildService(MDLoggerService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(null, 0, 1));
        idle.onDestroy();

        MDLoggerJNI.startMDLogging(2);
        MDLoggerService running = Robolectric.buildService(MDLoggerService.class).create().get();
        assertEquals(Service.START_STICKY, running.onStartCommand(null, 0, 1));
        assertEquals(2, query().getInt("PREF_CURRENT_MODE", -1));
        assertEquals("Modem log is started", notificationText(running));
        broadcast("com.mediatek.mdlogger.PAUSE");
        assertEquals("Modem log is stopped", notificationText(running));
        waitFor(MDLoggerJNI::isMDLoggingPaused);
    }

    /**
     * A Common UI Start brings SD logging up with auto-start 2 and replies Normal. A second Start,
     * delivered to the same service instance with start id 2, replies AlreadyRun. Stop then
     * pauses, clears auto-start to 0 and replies Normal.
     */
    @Test
    public void commonUiStartsAndStopsSdLogging() throws Exception {
        broadcast(commonUi("Start"));
        MDLoggerService service = startNextService();
        assertEquals(2, MDLoggerJNI.getCurrentMDLoggingMode());
        assertFalse(MDLoggerJNI.isMDLoggingPaused());
        assertEquals(2, MDLoggerJNI.getAutoStartMDLoggingMode());
        Intent reply = lastReply();
        assertEquals("ModemLog", reply.getStringExtra("From"));
        assertEquals("Start", reply.getStringExtra("Command"));
        assertEquals("Normal", reply.getStringExtra("Return"));
        broadcast(commonUi("Start"));
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals("AlreadyRun", lastReply().getStringExtra("Return"));

        broadcast(commonUi("Stop"));
        assertTrue(MDLoggerJNI.isMDLoggingPaused());
        assertEquals(0, MDLoggerJNI.getAutoStartMDLoggingMode());
        assertEquals("Modem log is stopped", notificationText(service));
        assertEquals("Stop", lastReply().getStringExtra("Command"));
        assertEquals("Normal", lastReply().getStringExtra("Return"));
    }

    /**
     * Deleting the still empty card folder leaves no SD root, so the start replies NoSDCard and
     * the modem stays in mode 0.
     */
    @Test
    public void commonUiStartWithoutCardRepliesNoSdCard() {
        sd.delete();
        broadcast(commonUi("Start"));
        startNextService();
        assertEquals("NoSDCard", lastReply().getStringExtra("Return"));
        assertEquals(0, MDLoggerJNI.getCurrentMDLoggingMode());
    }

    /**
     * The shell's commands need DUMP: with it denied, STOP leaves mode 2. FORCE_MODEM_ASSERT
     * changes nothing while paused and sets mode 3 once logging has resumed. STOP then sets mode
     * 0, finishes the screen and makes the service stop itself.
     */
    @Test
    public void shellCommandsDriveTheSession() throws Exception {
        MDLoggerService service = startSd();
        shadowOf(app).denyPermissions(Manifest.permission.DUMP);
        broadcast("com.mediatek.mdlogger.STOP");
        assertEquals(2, MDLoggerJNI.getCurrentMDLoggingMode());
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        broadcast("com.mediatek.mdlogger.PAUSE");
        waitFor(() -> modeText().endsWith("(paused)"));
        assertTrue(MDLoggerJNI.isMDLoggingPaused());
        assertEquals("Current mode: SD (paused)", modeText());
        broadcast("com.mediatek.mdlogger.FORCE_MODEM_ASSERT");
        assertEquals(2, MDLoggerJNI.getCurrentMDLoggingMode());

        broadcast("com.mediatek.mdlogger.RESUME");
        waitFor(() -> !MDLoggerJNI.isMDLoggingPaused() && modeText().equals("Current mode: SD"));
        assertEquals("Current mode: SD", modeText());
        broadcast("com.mediatek.mdlogger.FORCE_MODEM_ASSERT");
        assertEquals(3, MDLoggerJNI.getCurrentMDLoggingMode());

        broadcast("com.mediatek.mdlogger.STOP");
        assertEquals(0, MDLoggerJNI.getCurrentMDLoggingMode());
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Each logger failure broadcast pauses logging and reports it by dialog or toast, and startSd
     * between cases clears the stored state and resets the modem. A memory dump switches the
     * screen to Polling; its DONE finishes the screen and shows the path, and confirming that
     * dialog returns the modem to mode 0.
     */
    @Test
    public void loggerStatusBroadcasts() throws Exception {
        startSd();
        broadcast("com.mediatek.mdlogger.FAIL_SENDFILTER");
        waitFor(MDLoggerJNI::isMDLoggingPaused);
        assertTrue(MDLoggerJNI.isMDLoggingPaused());
        assertEquals("Failed to send catcher_filter.bin, modem log is paused", dialogMessage());

        MDLoggerService service = startSd();
        broadcast("com.mediatek.mdlogger.SDCARD_NOTEXIST");
        waitFor(() -> modeText().endsWith("(paused)"));
        assertEquals("Current mode: SD (paused)", modeText());
        assertEquals("No SD card, modem log is paused", dialogMessage());
        assertEquals("Modem log is stopped", notificationText(service));

        String[][] lost = {{"LOGFILE_NOTEXIST", "Log file is lost"}, {"FAIL_WRITEFILE", "Failed to write log file"}};
        for (String[] c : lost) {
            startSd();
            broadcast("com.mediatek.mdlogger." + c[0]);
            waitFor(MDLoggerJNI::isMDLoggingPaused);
            assertTrue(MDLoggerJNI.isMDLoggingPaused());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }

        startSd();
        MDLoggerJNI.testPollingMode();
        broadcast("com.mediatek.mdlogger.MEMORYDUMP_START");
        assertEquals("Current mode: Polling", modeText());
        broadcast(new Intent("com.mediatek.mdlogger.MEMORYDUMP_DONE").putExtra("LogPath", "/sdcard/mtklog/mdlog/dump"));
        assertTrue(screen.isFinishing());
        assertEquals("Memory dump is done. Log path: /sdcard/mtklog/mdlog/dump", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> MDLoggerJNI.getCurrentMDLoggingMode() == 0);
        assertEquals(0, MDLoggerJNI.getCurrentMDLoggingMode());
    }

    /**
     * 91 s of main-looper time is enough for the card watch to find zero free blocks and pause
     * with the full-card dialog. With space restored, the same time leaves the session running.
     * Once the card folder is deleted, 1 s more is enough to pause with the no-card dialog.
     */
    @Test
    public void sdCardWatchPausesOnFullOrMissingCard() throws Exception {
        startSd();
        freeBlocks(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        waitFor(MDLoggerJNI::isMDLoggingPaused);
        assertTrue(MDLoggerJNI.isMDLoggingPaused());
        assertEquals("SD card is full, modem log is paused", dialogMessage());

        freeBlocks(1000000);
        startSd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertFalse(MDLoggerJNI.isMDLoggingPaused());
        sd.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(MDLoggerJNI::isMDLoggingPaused);
        assertTrue(MDLoggerJNI.isMDLoggingPaused());
        assertEquals("No SD card, modem log is paused", dialogMessage());
    }

    /**
     * Unmounting the card pauses logging with a No SD card notification, and remounting resumes
     * it. After the IPO shutdown broadcast, an unmount stops the service instead, and a later
     * mount still brings native logging back.
     */
    @Test
    public void cardUnmountPausesAndRemountResumes() throws Exception {
        MDLoggerService service = startSd();
        broadcast(card(Intent.ACTION_MEDIA_UNMOUNTED));
        waitFor(MDLoggerJNI::isMDLoggingPaused);
        assertTrue(MDLoggerJNI.isMDLoggingPaused());
        assertEquals("No SD card", notificationText(service));

        broadcast(card(Intent.ACTION_MEDIA_MOUNTED));
        waitFor(() -> !MDLoggerJNI.isMDLoggingPaused());
        assertFalse(MDLoggerJNI.isMDLoggingPaused());
        assertEquals("Modem log is started", notificationText(service));

        broadcast("android.intent.action.ACTION_SHUTDOWN_IPO");
        broadcast(card(Intent.ACTION_MEDIA_UNMOUNTED));
        assertTrue(shadowOf(service).isStoppedBySelf());
        broadcast(card(Intent.ACTION_MEDIA_MOUNTED));
        waitFor(() -> !MDLoggerJNI.isMDLoggingPaused());
    }

    /**
     * A running session shows the on icon and its notification opens MDLoggerTest. Once the
     * SysLogger activity is installed, a stopped status switches the icon off, and the content
     * intent opens SysLogger with WHICH set to Modem.
     */
    @Test
    public void notificationOpensSystemLoggerOrScreen() {
        MDLoggerService service = startSd();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(android.R.drawable.btn_star_big_on, n.icon);
        assertEquals(MDLoggerTest.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        ComponentName sysLogger = new ComponentName("com.mediatek.engineermode",
                "com.mediatek.engineermode.syslogger.SysLogger");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sysLogger);
        broadcast(new Intent("com.mediatek.mdlogger.MDLoggerService").putExtra("RunStatus", true));
        n = shadowOf(service).getLastForegroundNotification();
        assertEquals(android.R.drawable.btn_star_big_off, n.icon);
        assertEquals("Modem log is stopped", notificationText(service));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(sysLogger, open.getComponent());
        assertEquals("Modem", open.getStringExtra("WHICH"));
    }
}
