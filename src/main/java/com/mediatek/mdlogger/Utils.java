/*
 * Gathers the modem logger's shared constants: storage paths, intent action strings and extra
 * keys, text tokens for source, command and result, integer codes for logging mode, intent origin,
 * SD state and notification status, preference keys, and log size modes. It has no state and no
 * methods. Every field is public static final with a constant initializer, so Java inlines each
 * value into the classes that read it, and changing a value means recompiling those classes too.
 */
package com.mediatek.mdlogger;

/**
 * <p>
 * This class is MDLogger parameter class
 * </p>
 */
public class Utils {
    public static final String MTKLOG_PATH = "/mtklog/mdlog/";
    /**
     * Evaluated at compile time to "/mnt/sdcard/mtklog/mdlog/"; the trailing slash from
     * MTKLOG_PATH lets a file name be appended directly. It repeats the literal instead of using
     * SDCARD_PATH, so editing SDCARD_PATH alone leaves this path unchanged.
     */
    public static final String LOG_PATH = "/mnt/sdcard" + MTKLOG_PATH;

    // property used to query the default SD log location
    public static final String LOG_TO_SD_PROPERTY = "debug.log2sd.defaultpath";

    public static final String SDCARD_PATH = "/mnt/sdcard";
    // Modem log related settings
    public static final String TAB_MODEMLOG = "Modem";
    /**
     * A bare file name with no directory, so a caller has to join it to a folder itself.
     */
    public static final String LOG_TREE_FILE = "file_tree.txt";
    /**
     * SOURCE_UNKNOWN, COMMAND_UNKNOWN and RETURN_UNKNOWN all hold "Unknown", so a received string
     * equal to it cannot show which of the three was meant.
     */
    public static final String SOURCE_UNKNOWN = "Unknown";
    /**
     * Keys for intent extras; sender and receiver have to use the same key string, since extras
     * are looked up by exact key.
     */
    public static final String EXTRA_FLAG_START_SERVICE_SOURCE = "ActivityStartService";
    public static final String EXTRA_FLAG_COMMON_UI_FROM = "From";
    public static final String EXTRA_FLAG_COMMON_UI_TO = "To";
    public static final String EXTRA_FLAG_COMMON_UI_COMMAND = "Command";
    public static final String EXTRA_FLAG_COMMON_UI_RETURN = "Return";
    public static final String EXTRA_FLAG_DIALOG_TITLE = "DialogTitle";
    public static final String EXTRA_FLAG_DIALOG_MESSAGE = "DialogMessage";
    public static final String EXTRA_FLAG_LOG_FOLDER_PATH = "LogPath";
    public static final String EXTRA_FLAG_FROM_SERVICE = "FromService";
    public static final String EXTRA_FLAG_SYSLOGGER_WHICH = "WHICH";
    public static final String EXTRA_FLAG_LOGGING_MODE = "LoggingMode";
    public static final String EXTRA_FLAG_RUNNING_STATUS = "RunStatus";
    public static final String SOURCE_COMMONUI = "CommonUI";
    public static final String SOURCE_MDLOGGER = "ModemLog";
    /**
     * String values carried in the Command and Return extras; a string read back from an intent is
     * a new object, so it is compared by content with equals.
     */
    public static final String COMMAND_START = "Start";
    public static final String COMMAND_STOP = "Stop";
    public static final String COMMAND_UNKNOWN = "Unknown";
    public static final String RETURN_ALREADY_RUN = "AlreadyRun";
    public static final String RETURN_NORMAL = "Normal";
    public static final String RETURN_NOSD = "NoSDCard";
    public static final String RETURN_SDFULL = "SDCardFull";
    public static final String RETURN_UNKNOWN = "Unknown";
    public static final String MAX_SIZE_KEY_PROP = "com.mediatek.log.modem.maxsize";
    // Define Package Class Name
    public static final String ENGINEER_MODE_PACKAGE = "com.mediatek.engineermode";
    /**
     * The class name begins with ENGINEER_MODE_PACKAGE, so the two together name one component
     * inside that package.
     */
    public static final String SYSLOGGER_CLASS = "com.mediatek.engineermode.syslogger.SysLogger";
    // Actions related to common UI tool
    public static final String ACTION_START_SERVICE = "com.mediatek.mdlogger.MDLoggerService";
    /**
     * Actions are matched against intent filters by exact string comparison, so any change has to
     * be mirrored wherever these actions are declared or sent.
     */
    public static final String ACTION_ACTIVITY_STOP_LOGGING = "com.mediatek.mdlogger.MDLoggerTest_STOP";
    public static final String ACTION_ACTIVITY_PAUSE_LOGGING = "com.mediatek.mdlogger.MDLoggerTest_PAUSE";
    public static final String ACTION_ACTIVITY_RESUME_LOGGING = "com.mediatek.mdlogger.MDLoggerTest_RESUME";
    public static final String ACTION_ACTIVITY_STOP_POLLING = "com.mediatek.mdlogger.MDLoggerTest_STOPPOLLING";
    public static final String ACTION_ACTIVITY_START_POLLING = "com.mediatek.mdlogger.MDLoggerTest_STARTPOLLING";
    public static final String ACTION_ADB_STOP_LOGGING = "com.mediatek.mdlogger.STOP";
    public static final String ACTION_ADB_PAUSE_LOGGING = "com.mediatek.mdlogger.PAUSE";
    public static final String ACTION_ADB_RESUME_LOGGING = "com.mediatek.mdlogger.RESUME";
    public static final String ACTION_ADB_ENABLE_AUTOSTART = "com.mediatek.mdlogger.ENABLE_AUTOSTART";
    public static final String ACTION_ADB_DISABLE_AUTOSTART = "com.mediatek.mdlogger.DISABLE_AUTOSTART";
    public static final String ACTION_ADB_ENABLE_MEMORYDUMP = "com.mediatek.mdlogger.ENABLE_MEMORYDUMP";
    public static final String ACTION_ADB_DISABLE_MEMORYDUMP = "com.mediatek.mdlogger.DISABLE_MEMORYDUMP";
    public static final String ACTION_ADB_FORCE_MODEM_ASSERT = "com.mediatek.mdlogger.FORCE_MODEM_ASSERT";
    public static final String ACTION_ADB_AUTO_TEST_START_MDLOGGER = "com.mediatek.mdlogger.AUTO_TEST_START_MDLOGGER";
    /**
     * The standard Android broadcast delivered once boot has completed.
     */
    public static final String ACTION_NORMAL_BOOT_UP = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_IPO_BOOT_UP = "android.intent.action.ACTION_BOOT_IPO";
    public static final String ACTION_IPO_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN_IPO";
    public static final String ACTION_EM_SYSTEM_LOGGER = "com.mediatek.syslogger.action";
    public static final String ACTION_MDLOGGER_NO_LOGGING_FILE = "com.mediatek.mdlogger.LOGFILE_NOTEXIST";
    public static final String ACTION_MDLOGGER_FULL_SDCARD = "com.mediatek.mdlogger.SDCARD_FULL";
    public static final String ACTION_MDLOGGER_NO_SDCARD = "com.mediatek.mdlogger.SDCARD_NOTEXIST";
    public static final String ACTION_MDLOGGER_FAIL_SEND_FILTER = "com.mediatek.mdlogger.FAIL_SENDFILTER";
    public static final String ACTION_MDLOGGER_FAIL_WRITE_FILE = "com.mediatek.mdlogger.FAIL_WRITEFILE";
    public static final String ACTION_MDLOGGER_AUTO_START = "com.mediatek.mdlogger.AUTOSTART_COMPLETE";
    public static final String ACTION_MDLOGGER_START_MEMORY_DUMP = "com.mediatek.mdlogger.MEMORYDUMP_START";
    public static final String ACTION_MDLOGGER_FINISH_MEMORY_DUMP = "com.mediatek.mdlogger.MEMORYDUMP_DONE";
    // Intent comes from
    public static final int FROM_MDLOGGER = 1;
    public static final int FROM_ACTIVITY = 2;
    public static final int FROM_COMMONUI = 3;
    public static final int FROM_AUTOTEST = 4;
    public static final int FROM_UPATE_PREF = 5;

    // Logging mode
    public static final int MODE_UNKNOWN = -1;
    public static final int MODE_IDLE = 0;
    public static final int MODE_USB = 1;
    public static final int MODE_SD = 2;
    public static final int MODE_POLLING = 3;
    public static final int MODE_WAITSD = 4;

    // java code logcat tag
    public static final String TAG_L1 = "MDLog_L1";
    public static final String TAG_PS = "MDLog_PS";
    public static final String TAG_ASTL1 = "MDLog_ASTL1";
    public static final String TAG_DMDSPMLT = "MDLog_DMDSPMLT";
    public static final String TAG_DAK = "MDLog_DAK";
    public static final String TAG_MD2GMLT = "MDLog_MD2GMLT";
    public static final int MDL_TRUE = 1;
    public static final int MDL_FALSE = 0;

    /**
     * These status codes begin at 1, while the SD_ codes below begin at 0 with SD_NORMAL; the two
     * sets overlap in value, so an int alone does not show which set it came from.
     */
    public static final int NM_STATUS_START = 1;
    public static final int NM_STATUS_STOP = 2;
    public static final int NM_STATUS_NOSD = 3;

    public static final int SD_NORMAL = 0;
    public static final int SD_FULL = 1;
    public static final int SD_NOT_EXIST = 2;
    public static final int SD_NOT_WRITABLE = 3;

    public static final String FILTER_FILE = "catcher_filter.bin";

    public static final String PREF_LOG_NAME = "PREF_LOG_STATE";
    public static final String PREF_LOG_AUTO_START = "PREF_AUTO_START";
    public static final String PREF_LOG_STATE_KEY = "KEY_LOG_STATE";
    public static final String PREF_LOG_STATE_SD_MODE = "MODE_SD";
    public static final String PREF_LOG_CUSTMIZE_SIZE = "PREF_LOG_SIZE_CUST_SIZE";
    public static final String PREF_LOG_CUSTMIZE_INIT = "PREF_LOG_SIZE_CUST_INIT";
    public static final String PREF_LOG_PAUSED = "PREF_LOG_PAUSED";
    public static final String PREF_LOG_CURRENT_MODE = "PREF_CURRENT_MODE";
    public static final String PREF_LOG_QUERY_INSTEAD_JNI = "PREF_LOG_QUERY_TABLE";
    // Reserved size for saving caught log.
    public static final long RESERVED_SIZE = 2048;

    /**
     * The size mode codes 0, 1 and 2 are distinct; their own comments pair them with the sizes
     * 600, 1000 and the stop-until-full size 0.
     */
    public static final String PREF_LOG_SIZE_MODE = "PREF_LOG_SIZE_MODE";
    public static final int LOG_SIZE_MODE0 = 0;// FIFO mode,size=600MB
    public static final int LOG_SIZE_MODE1 = 1;// FIFO mode,size=1000MB
    /**
     * Shares the value 0 with LOG_SIZE_MODE0, so a plain int does not show whether it means this
     * size or that mode.
     */
    public static final int LOG_SIZE_MODE_SIZE_STOP_UNTIL_FULL = 0;// STOP
                                                                   // UNTIL
                                                                   // FULL
                                                                   // MODE
                                                                   // size
    public static final int LOG_SIZE_MODE_STOP_UNTIL_FULL = 2;// STOP UNTIL
                                                              // FULL MODE
    public static final int LOG_SIZE_MODE0_SIZE = 600;// FIFO mode,size=600MB
    public static final int LOG_SIZE_MODE1_SIZE = 1000;// FIFO mode,size=1000MB
    /**
     * Written as the literal 1 rather than LOG_SIZE_MODE1, so the two are kept equal by hand for
     * the default to stay the 1000 MB FIFO mode.
     */
    public static final int LOG_SIZE_DEFAULT_MODE = 1;// default=FIFO mode,size=1000MB
}
