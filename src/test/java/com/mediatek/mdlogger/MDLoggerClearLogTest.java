package com.mediatek.mdlogger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** Job 15: the service's log size monitor keeps the logs under the stored limit. */
public class MDLoggerClearLogTest extends LoggerTestBase {
    private File logs;

    private void logFolder(String name, long bytes) throws Exception {
        File folder = new File(logs, name);
        folder.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(folder, "log.muxz"), "rw")) {
            f.setLength(bytes);
        }
    }

    /** Starts the service as the screen does in SD mode and waits until expected entries are left. */
    private String[] runMonitor(int limitMb, int expected) throws Exception {
        query().edit().putInt("PREF_LOG_SIZE_CUST_INIT", 1).putInt("PREF_LOG_SIZE_CUST_SIZE", limitMb).commit();
        Intent start = new Intent("com.mediatek.mdlogger.MDLoggerService")
                .putExtra("ActivityStartService", 2).putExtra("LoggingMode", 2).putExtra("RunStatus", false);
        Robolectric.buildService(MDLoggerService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 100 && logs.list().length != expected; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        String[] left = logs.list();
        Arrays.sort(left);
        return left;
    }

    @Test
    public void oldestFoldersGoPastTheLimit() throws Exception {
        logs = new File(sd, "mtklog/mdlog");
        logFolder("MDLog1_2012_0101_100000", 2 << 20);
        logFolder("MDLog1_2012_0101_110000", 2 << 20);
        logFolder("MDLog1_2012_0101_120000", 2 << 20);
        new File(logs, Utils.FILTER_FILE).createNewFile();
        assertEquals("[MDLog1_2012_0101_120000, catcher_filter.bin]", Arrays.toString(runMonitor(3, 2)));
    }

    @Test
    public void withinTheLimitNothingGoes() throws Exception {
        logs = new File(sd, "mtklog/mdlog");
        logFolder("MDLog1_2012_0101_100000", 1 << 20);
        logFolder("MDLog1_2012_0101_110000", 1 << 20);
        logFolder("MDLog1_2012_0101_120000", 1 << 20);
        new File(logs, Utils.FILTER_FILE).createNewFile();
        assertEquals(4, runMonitor(5, 4).length);
    }
}
