/*
 * Trims the modem log folders under the SD root once their total size passes a limit in MB.
 * Folders are deleted in sorted order from the front, and the last one is always spared. Both
 * sizing and deleting walk the tree recursively, and a file named Utils.FILTER_FILE is never
 * deleted at any depth.
 */
package com.mediatek.mdlogger;

import com.mediatek.xlog.Xlog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the modem logs under the size limit: the oldest log folders are deleted first, the newest
 * one, which the logger is writing, and the filter file stay.
 */
public class MDLoggerClearLog {
    private static final String TAG = "ModemLog_ClearLog";

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls share
     * one instance.
     */
    private static MDLoggerClearLog sInstance = null;

    public static synchronized MDLoggerClearLog getInstance() {
        if (sInstance == null) {
            sInstance = new MDLoggerClearLog();
        }
        return sInstance;
    }

    /**
     * size is the limit in MB; the log folders are under sdPath + Utils.MTKLOG_PATH.
     */
    public void checkAndClearLog(int size, String sdPath) {
        File logRoot = new File(sdPath + Utils.MTKLOG_PATH);
        File[] entries = logRoot.listFiles();
        if (entries == null) {
            Xlog.d(TAG, "No log folder: " + logRoot.getPath());
            return;
        }

        ArrayList<String> folders = new ArrayList<String>();
        long total = 0;
        for (File f : entries) {
            if (f.isDirectory()) {
                folders.add(f.getName());
                total += getFileSize(f);
            }
        }
        Collections.sort(folders, new UtilsSortString(UtilsSortString.UP));

        // The cast makes the product long; as an int, a size of 2048 would already overflow. A
        // size of 3 gives 3145728 bytes.
        long limit = (long) size * 1024 * 1024;
        Xlog.d(TAG, "Log size is " + total + " and limit is " + limit);
        // The last sorted folder is never deleted. With three 2 MB folders and a 3 MB limit, total
        // goes from 6 MB to 4 MB to 2 MB, and the loop stops with one folder left.
        for (int i = 0; (i < folders.size() - 1) && (total > limit); i++) {
            File folder = new File(logRoot, folders.get(i));
            total -= getFileSize(folder);
            Xlog.i(TAG, "Delete old log folder: " + folder.getPath());
            deleteFile(folder);
        }
    }

    private long getFileSize(File file) {
        long size = file.length();
        File[] children = file.listFiles();
        if (children != null) {
            for (File f : children) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    /**
     * Children go first because File.delete fails on a non-empty directory, so a kept filter file
     * also keeps every directory above it.
     */
    private void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File f : children) {
                deleteFile(f);
            }
        }
        if (!file.getName().equals(Utils.FILTER_FILE)) {
            file.delete();
        }
    }
}
