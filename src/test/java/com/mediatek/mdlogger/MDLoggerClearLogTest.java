package com.mediatek.mdlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The service's log size monitor keeps the logs under the stored limit. */
public class MDLoggerClearLogTest extends LoggerTestBase {
    private File logs;
    private ServiceController<MDLoggerService> service;

    /** The live threads that run the service's code, its log size monitor among them. */
    private static Set<Thread> serviceThreads() {
        Set<Thread> found = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The prefix also matches nested and anonymous classes of the service, where the
            // monitor's loop runs.
            if (Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(MDLoggerService.class.getName()))) {
                found.add(t);
            }
        }
        return found;
    }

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
        // The limit is stored in MB.
        query().edit().putInt("PREF_LOG_SIZE_CUST_INIT", 1).putInt("PREF_LOG_SIZE_CUST_SIZE", limitMb).commit();
        // The same extras that the screen sends for an SD start.
        Intent start = new Intent("com.mediatek.mdlogger.MDLoggerService")
                .putExtra("ActivityStartService", 2).putExtra("LoggingMode", 2).putExtra("RunStatus", false);
        service = Robolectric.buildService(MDLoggerService.class, start).create().startCommand(0, 1);
        waitFor(() -> logs.list().length == expected);
        // Gives a monitor that would delete too much time to do so before the listing is taken.
        Thread.sleep(500);
        String[] left = logs.list();
        Arrays.sort(left);
        return left;
    }

    @Test
    public void oldestFoldersGoPastTheLimit() throws Exception {
        // Three 2 MB folders make 6 MB against a 3 MB limit: the first delete leaves 4 MB, the
        // second 2 MB, so only the newest folder and the filter file remain.
        logFolders(2 << 20);
        assertEquals("[MDLog1_2012_0101_120000, catcher_filter.bin]", Arrays.toString(runMonitor(3, 2)));
    }

    @Test
    public void withinTheLimitNothingGoesAndDestroyEndsTheMonitor() throws Exception {
        // Threads that were already running are left out, so only the monitor that this start
        // brings up is counted.
        Set<Thread> before = serviceThreads();
        logFolders(1 << 20);
        // 3 MB fits in 5 MB, so all three folders and the filter file stay.
        assertEquals(4, runMonitor(5, 4).length);
        Set<Thread> monitor = serviceThreads();
        monitor.removeAll(before);
        assertFalse(monitor.isEmpty());
        service.destroy();
        waitFor(() -> monitor.stream().noneMatch(Thread::isAlive));
        assertTrue(monitor.stream().noneMatch(Thread::isAlive));
    }
}
