package com.mediatek.mdlogger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

/** Job 15: the service's log size monitor keeps the logs under the stored limit. */
public class MDLoggerClearLogTest extends LoggerTestBase {
    private File logs;

    /** Three log folders of the given size each, and the filter file beside them. */
    private void logFolders(long bytes) throws Exception {
        logs = new File(sd, "mtklog/mdlog");
        for (String name : new String[] {"MDLog1_2012_0101_100000", "MDLog1_2012_0101_110000", "MDLog1_2012_0101_120000"}) {
            makeLog(name + "/log.muxz", bytes);
        }
        makeLog(Utils.FILTER_FILE, 0);
    }

    /** Starts the service as the screen does in SD mode and waits until expected entries are left. */
    private String[] runMonitor(int limitMb, int expected) throws Exception {
        query().edit().putInt("PREF_LOG_SIZE_CUST_INIT", 1).putInt("PREF_LOG_SIZE_CUST_SIZE", limitMb).commit();
        Intent start = new Intent("com.mediatek.mdlogger.MDLoggerService")
                .putExtra("ActivityStartService", 2).putExtra("LoggingMode", 2).putExtra("RunStatus", false);
        Robolectric.buildService(MDLoggerService.class, start).create().startCommand(0, 1);
        waitFor(() -> logs.list().length == expected);
        Thread.sleep(500);
        String[] left = logs.list();
        Arrays.sort(left);
        return left;
    }

    @Test
    public void oldestFoldersGoPastTheLimit() throws Exception {
        logFolders(2 << 20);
        assertEquals("[MDLog1_2012_0101_120000, catcher_filter.bin]", Arrays.toString(runMonitor(3, 2)));
    }

    @Test
    public void withinTheLimitNothingGoes() throws Exception {
        logFolders(1 << 20);
        assertEquals(4, runMonitor(5, 4).length);
    }
}
