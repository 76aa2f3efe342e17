/*
 * Drives the launcher activity through its buttons, checkbox and the broadcasts it listens for.
 * Each test then checks the native logger's mode and pause flag, the stored preferences, the
 * started service intent, dialogs, toasts and files on the SD root. Every test gets a fresh
 * temporary card and an idle logger from the base class, and tests that need a running session
 * start it with startSd.
 */
package com.mediatek.mdlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** What the screen does, run from MDLoggerTest as a user runs it. */
public class ScreenTest extends LoggerTestBase {
    private TextView view(int id) {
        return (TextView) screen.findViewById(id);
    }

    /**
     * Presses the positive button of the newest alert dialog, then runs the main looper so its
     * click handler finishes.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
    }

    /**
     * With no stored state the screen opens idle in red, with Start and Clear enabled, Stop
     * disabled and the size field at its default of 1000.
     */
    @Test
    public void launcherOpensIdleScreen() {
        open();
        assertEquals("Current mode: Idle", modeText());
        assertEquals(Color.RED, view(R.id.txtCurrentMode).getCurrentTextColor());
        assertTrue(view(R.id.btnStart).isEnabled());
        assertTrue(view(R.id.btnClearLog).isEnabled());
        assertFalse(view(R.id.btnStop).isEnabled());
        assertEquals("1000", view(R.id.log_size_edit).getText().toString());
    }

    /**
     * The screen reads mode 2 with the pause flag false in the stored query table as a running SD
     * session.
     */
    @Test
    public void runningSdSessionOpensGreen() {
        query().edit().putInt("PREF_CURRENT_MODE", 2).putBoolean("PREF_LOG_PAUSED", false).commit();
        open();
        assertEquals("Current mode: SD", modeText());
        assertEquals(Color.GREEN, view(R.id.txtCurrentMode).getCurrentTextColor());
        assertFalse(view(R.id.btnStart).isEnabled());
        assertTrue(view(R.id.btnStop).isEnabled());
    }

    /**
     * The default radio choice starts SD mode: the native logger, the stored mode and auto-start
     * all hold 2. The service intent carries ActivityStartService 2 and RunStatus false.
     */
    @Test
    public void startInSdMode() {
        open();
        click(R.id.btnStart);
        assertEquals(2, MDLoggerJNI.getCurrentMDLoggingMode());
        assertFalse(MDLoggerJNI.isMDLoggingPaused());
        assertEquals(2, query().getInt("PREF_CURRENT_MODE", 0));
        assertFalse(query().getBoolean("PREF_LOG_PAUSED", true));
        assertEquals(2, query().getInt("PREF_AUTO_START", 0));
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(2, started.getIntExtra("ActivityStartService", 0));
        assertEquals(2, started.getIntExtra("LoggingMode", 0));
        assertFalse(started.getBooleanExtra("RunStatus", true));
        assertEquals("Modem log is started", notificationText(startNextService()));
    }

    /**
     * Choosing the USB radio button first makes the same start use mode 1.
     */
    @Test
    public void startInUsbMode() {
        open();
        click(R.id.radBtnUSBMode);
        click(R.id.btnStart);
        assertEquals(1, MDLoggerJNI.getCurrentMDLoggingMode());
        assertEquals(1, query().getInt("PREF_CURRENT_MODE", 0));
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("LoggingMode", 0));
        assertEquals("Modem log is started", notificationText(startNextService()));
    }

    /**
     * A non-number and a number under 600 both give the same range dialog. A valid size with no
     * free blocks gives a toast instead, leaving Start enabled, the logger idle and no service
     * started.
     */
    @Test
    public void startRefusesBadSizeAndFullCard() {
        open();
        for (String size : new String[] {"abc", "500"}) {
            view(R.id.log_size_edit).setText(size);
            click(R.id.btnStart);
            assertEquals("Invalid log size (600~2147483647)", dialogMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        view(R.id.log_size_edit).setText("1000");
        freeBlocks(0);
        click(R.id.btnStart);
        assertEquals("SD card is close to full", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btnStart).isEnabled());
        assertEquals(0, MDLoggerJNI.getCurrentMDLoggingMode());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Stop pauses the session without ending it and clears auto-start to 0. A waiting dialog stays
     * up until background work posts back, after which the mode text shows the paused mark.
     */
    @Test
    public void stopPausesAndTellsService() throws Exception {
        MDLoggerService service = startSd();
        click(R.id.btnStop);
        assertTrue(MDLoggerJNI.isMDLoggingPaused());
        assertTrue(query().getBoolean("PREF_LOG_PAUSED", false));
        assertEquals(0, query().getInt("PREF_AUTO_START", -1));
        assertEquals("Modem log is stopped", notificationText(service));
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        waitFor(() -> !waiting.isShowing());
        assertFalse(waiting.isShowing());
        assertEquals("Current mode: SD (paused)", modeText());
    }

    /**
     * Start on a paused session resumes in that session's SD mode, even though the USB radio
     * button was chosen before it.
     */
    @Test
    public void startResumesPausedSession() throws Exception {
        startSd();
        click(R.id.btnStop);
        click(R.id.radBtnUSBMode);
        click(R.id.btnStart);
        assertEquals(2, MDLoggerJNI.getCurrentMDLoggingMode());
        assertFalse(MDLoggerJNI.isMDLoggingPaused());
        assertEquals("Modem log is started", notificationText(startNextService()));
    }

    /**
     * Each click on the checkbox flips both the native auto-start mode and the stored value
     * between 2 and 0.
     */
    @Test
    public void autoStartCheckboxSetsNativeMode() {
        open();
        click(R.id.chkAutoStart);
        assertEquals(2, MDLoggerJNI.getAutoStartMDLoggingMode());
        assertEquals(2, query().getInt("PREF_AUTO_START", 0));
        click(R.id.chkAutoStart);
        assertEquals(0, MDLoggerJNI.getAutoStartMDLoggingMode());
        assertEquals(0, query().getInt("PREF_AUTO_START", -1));
    }

    /**
     * The root filter file stays, and so does MDLog1_filter, because its own filter file keeps it
     * non-empty. MDLog1_old goes along with its nested folder.
     */
    @Test
    public void clearLogsKeepsFilterFiles() throws Exception {
        makeLog("catcher_filter.bin", 10);
        makeLog("MDLog1_old/a.muxz", 10);
        makeLog("MDLog1_old/inner/b.muxz", 10);
        makeLog("MDLog1_filter/catcher_filter.bin", 10);
        open();
        click(R.id.btnClearLog);
        confirm();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        File logs = new File(sd, "mtklog/mdlog");
        assertEquals("[MDLog1_filter, catcher_filter.bin]", sortedList(logs));
        assertEquals("[catcher_filter.bin]", sortedList(new File(logs, "MDLog1_filter")));
    }

    private String sortedList(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void forceAssertReachesNativeLogger() {
        open();
        click(R.id.buttonTestPolling);
        confirm();
        assertEquals(3, MDLoggerJNI.getCurrentMDLoggingMode());
    }

    /**
     * 100 * 256 blocks of 4 KB is 100 MB free. With only 1 MB of old logs, the start gives the
     * recycle-size toast. After the old log grows to 600 MB, no toast has come 300 ms after a
     * fresh start.
     */
    @Test
    public void lowSpaceNoticeWhenOldLogsCannotMakeRoom() throws Exception {
        freeBlocks(100 * 256);
        makeLog("MDLog1_old/a.muxz", 1 << 20);
        open();
        click(R.id.btnStart);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("SD card avaliable space is not enough for recycle size.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        makeLog("MDLog1_old/a.muxz", 600L << 20);
        query().edit().clear().commit();
        open();
        click(R.id.btnStart);
        Thread.sleep(300);
        idleMain();
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Each service broadcast updates the open screen. STOPPOLLING and STOP each finish the screen,
     * so it is opened again before STOP is sent.
     */
    @Test
    public void followsServiceBroadcasts() {
        startSd();
        broadcast("com.mediatek.mdlogger.MDLoggerTest_PAUSE");
        assertEquals("Current mode: SD (paused)", modeText());
        assertTrue(view(R.id.btnStart).isEnabled());
        broadcast("com.mediatek.mdlogger.MDLoggerTest_RESUME");
        assertEquals("Current mode: SD", modeText());
        broadcast("com.mediatek.mdlogger.MDLoggerTest_STARTPOLLING");
        assertEquals("Current mode: Polling", modeText());
        assertFalse(view(R.id.btnStart).isEnabled());
        assertFalse(view(R.id.btnStop).isEnabled());
        broadcast("com.mediatek.mdlogger.MDLoggerTest_STOPPOLLING");
        assertTrue(screen.isFinishing());

        open();
        broadcast("com.mediatek.mdlogger.MDLoggerTest_STOP");
        assertTrue(screen.isFinishing());
    }
}
