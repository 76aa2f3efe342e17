package com.mediatek.mdlogger;

import com.mediatek.xlog.Xlog;

/**
 * <p>This class is a JNI class of MDLogger</p>
 */
public class MDLoggerJNI {
    private static final String TAG = "ModemLog_JNI";
    static {
        Xlog.i(TAG, "Load the library: mdlogger_ctrl_jni");
        // Runs once when the class is first used. If the library cannot load, class setup fails
        // and none of the native methods below can be called.
        System.loadLibrary("mdlogger_ctrl_jni");
    }

    // native: get the current logging mode
    public static native int getCurrentMDLoggingMode();

    /**
     * Takes a logging mode such as Utils.MODE_SD or Utils.MODE_USB.
     */
    public static native int setAutoStartMDLoggingMode(int loggingMode);

    public static native int getAutoStartMDLoggingMode();

    public static native boolean isMDLoggingPaused();

    // native: start the Modem logging
    public static native int startMDLogging(int loggingMode);

    // native: pause the Modem logging
    public static native int pauseMDLogging();

    // native: resume the Modem logging
    public static native int resumeMDLogging();

    // native: stop the Modem logging
    public static native int stopMDLogging();

    // native: test polling mode
    public static native boolean testPollingMode();

    // native: enable memory dump
    public static native boolean enableMemoryDump();

    public static native boolean disableMemoryDump();

    public static native boolean isMemoryDumpDone();

    // native: reset Modem
    public static native void resetModem();

    /**
     * Counterpart of the Utils.MODE_WAITSD state.
     */
    public static native boolean stopWaitingSD();
}
