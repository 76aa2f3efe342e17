/*
 * Runs as a sticky background service that follows the modem logging state reported by the native
 * MDLoggerJNI layer and keeps the notification, shared preferences and a companion activity in
 * step with it. onStartCommand works out the mode and pause state from whoever started it. When
 * the service is not yet marked on, it registers broadcast receivers, and it starts a background
 * thread that periodically asks MDLoggerClearLog to trim logs under a size limit. The receivers
 * for the logger, the activity, shell commands, a common UI and SD card mount events then drive
 * pause, resume, stop and memory-dump handling by changing the shared fields mCurrentMode and
 * bPaused. A Handler tick rechecks the SD card every second once a 90-second start delay has
 * passed, and state changes are written into the PREF_LOG_QUERY_TABLE preferences through
 * setPrefereceLogQuryForJNI.
 */
package com.mediatek.mdlogger;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.WindowManager;
import android.widget.Toast;

import com.mediatek.xlog.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * onStartCommand, the broadcast callbacks and the Handler messages all run on the main thread. The
 * log-size monitor and the short-lived inform threads run on their own threads and share
 * mMonitorThreadStop, bPaused, mCurrentMode and the preferences with it.
 */
public class MDLoggerService extends Service {

    private static final String TAG = "ModemLog_Service";
    /**
     * Milliseconds. It is both the period of the SD tick and the short delay before the
     * memory-dump dialog is shown.
     */
    private static final int DELAYED_TIME = 1000;
    /**
     * Stays false until the first tick, which comes 90 seconds after onCreate. checkSDStatus only
     * trusts the external storage state once this is true.
     */
    private boolean delayForSDCardMount = false;
    /**
     * What values of msg.what mHandler understands; any other value is logged as undefined.
     */
    private static final int MSGID_TICK_EVENT = 1000;
    private static final int MSGID_SHOW_ALERT_MEMORY_DUMP = 1001;

    /**
     * Used for cancelAll; the status notification itself is posted through startForeground.
     */
    private NotificationManager mNotficationBar;
    /**
     * Last value read from KEY_LOG_STATE. It is static, so it lives as long as the class in this
     * process rather than one service instance.
     */
    private static String resumeLogState = null;
    /**
     * Set true once an eject, shared or unmounted event has been handled, and cleared again on
     * mount. One card removal can send several of these events, so the flag makes the pause and
     * the no-SD notice happen only once.
     */
    private static boolean sdcardErased = false;

    // Need to notify when destroy threead
    private static Object waitNextCheck = new Object();
    
    // Broadcast Receiver
    private IntentFilter mSDStatusFilter = null;
    private IntentFilter mActivityFilter = null;
    /**
     * onDestroy treats a non-null value here as the sign that the main group of receivers was
     * registered.
     */
    private IntentFilter mShutdownActionFilter = null;
    private IntentFilter mMDLoggerFilter = null;
    private IntentFilter mADBShellFilter = null;
    private IntentFilter mCommonUIFilter = null;
    /**
     * Set by the IPO shutdown receiver. The service stops itself only when a later SD-unavailable
     * event arrives while this is set.
     */
    private boolean mReceivedIPOShutdown = false;
    private Handler mHandler = null;
    // 0: idle, 2: SD card, 3: memory dump
    private int mCurrentMode = Utils.MODE_IDLE;
    /**
     * -1 means no pending value. setPrefereceLogQuryForJNI writes PREF_AUTO_START only when this
     * is not -1 and then resets it, so each auto-start mode set here is stored once.
     */
    private int mAutoStartMode = -1;
    /**
     * False until onStartCommand registers the receivers. It keeps a later start from registering
     * them again and is reset in onDestroy.
     */
    private boolean bServiceOn = false; // true, 1:on and 0:off
    /**
     * Starts paused; onStartCommand overwrites it from the intent or from the native logger.
     */
    private boolean bPaused = true; // true: paused, false: running

    /**
     * Holds KEY_LOG_STATE, which is MODE_SD while SD logging should be resumed after a card
     * remount and empty otherwise.
     */
    private SharedPreferences sharedPrefLogState = null;
    /**
     * The table other code reads for current mode, pause state, auto-start mode and the customised
     * log size.
     */
    private SharedPreferences sharedPrefLogQueryJNI = null;

    /**
     * Kept in a field so the memory-dump dialog's buttons can stop the same ringtone that
     * showMemoryDumpDone started.
     */
    private Ringtone assertRingtone = null;
    private Uri alertRingUri = null;

    private StorageManager storageManagerHandle = null;
    /**
     * Root directory of the logs. Every SD check, SD event filter and log trim uses this path.
     */
    private String sdPathFromPropert = null;
    /**
     * True only after the SD status receiver is registered, which happens only in SD mode.
     */
    private boolean bRegisterBroadcast = false;

    /**
     * volatile because the main thread and the monitor thread both read and write these flags.
     */
    private volatile Boolean mMonitorThreadRunning = false;
    /**
     * When true, the monitor loop exits after its current wait; setting it false before the loop
     * ends keeps the same thread going.
     */
    private volatile Boolean mMonitorThreadStop = false;
    private Thread mThread = null;

    /* Status broadcasts from MDLogger. */
    private BroadcastReceiver mMDLoggerReceiver = new BroadcastReceiver() {
        // Events sent by the native logger. Each branch either pauses logging, warns the user, or
        // moves into or out of polling mode for a memory dump.
        public void onReceive(Context context, Intent intent) {
            Xlog.i(TAG, "Receive the mdlogger broadcast: " + intent);
            String action = intent.getAction();
            if (action.equals("com.mediatek.mdlogger.LOGFILE_NOTEXIST")) { // The log path does not exist
                Xlog.d(TAG, "Stop logging: log file doesn't exist!");
                // The toast is shown only when logging was running. informActivityPause also does
                // nothing unless SD logging is running.
                if (bPaused == false) {
                    Toast.makeText(MDLoggerService.this, "Log file is lost", Toast.LENGTH_LONG).show();
                    informActivityPause();
                }
            } else if (action.equals("com.mediatek.mdlogger.MEMORYDUMP_START")) {
                Xlog.d(TAG, "Start to memory dump");
                // The mode is switched to MODE_POLLING before the preferences are written, so
                // PREF_CURRENT_MODE records the dump.
                mCurrentMode = Utils.MODE_POLLING;
                setPrefereceLogQuryForJNI();
                informActivityStartPolling();
            } else if (action.equals("com.mediatek.mdlogger.MEMORYDUMP_DONE")) {
                Xlog.d(TAG, "Finish to memory dump");
                // If the extra is absent, getStringExtra returns null, which string concatenation
                // in showMemoryDumpDone prints as the text null.
                String logFolderPath = intent.getStringExtra("LogPath");
                // The paused flag is set directly here because informActivityPause only acts in SD
                // mode.
                bPaused = true;
                informActivityStopPolling();
                showMemoryDumpDone(logFolderPath);
            } else if (action.equals("com.mediatek.mdlogger.FAIL_SENDFILTER")) {
                // Fail to send catcher_filter.bin
                Xlog.d(TAG, "Stop logging: fail to send catcher_filter.bin!");
                // Logging is paused first; the dialog only tells the user afterwards.
                informActivityPause();
                showAlertDialog(MDLoggerService.this.getText(R.string.warning).toString(), 
                        MDLoggerService.this.getText(R.string.message_nofilter).toString());
            } else if (action.equals("com.mediatek.mdlogger.FAIL_WRITEFILE")) {
                // Fail to write file
                Xlog.d(TAG, "Stop logging: failed to write file!");
                Toast.makeText(MDLoggerService.this, "Failed to write log file", Toast.LENGTH_LONG).show();
                informActivityPause();
            } else if (action.equals("com.mediatek.mdlogger.SDCARD_NOTEXIST")) {
                // No SD card
                Xlog.d(TAG, "Stop logging: No SD card!");
                // Uses the UI-only pause. It marks the service paused and updates the
                // notification, but does not call MDLoggerJNI.pauseMDLogging or write the
                // preferences.
                informActivityPauseUI();
                showAlertDialog(MDLoggerService.this.getText(R.string.warning).toString(), 
                        MDLoggerService.this.getText(R.string.message_nosdcard).toString());
            } else if (action.equals("com.mediatek.mdlogger.SDCARD_FULL")) {
                // SD card is full
                Xlog.d(TAG, "Stop logging: SD card is full!");
            }
        }
    };

    private BroadcastReceiver mADBShellReceiver = new BroadcastReceiver() {
        // Shell commands reuse the same inform methods that the logger's own events use.
        public void onReceive(Context context, Intent intent) {
            Xlog.i(TAG, "Receive adb shell broadcast: " + intent);
            String action = intent.getAction();
            if (action.equals("com.mediatek.mdlogger.STOP")) {
                // Inform MDLogger stop logging
                Xlog.d(TAG, "Stop logging");
                // informActivityStop acts only in SD or USB mode and ends with stopSelf, which in
                // turn runs onDestroy.
                informActivityStop();
            }  else if (action.equals("com.mediatek.mdlogger.PAUSE")) {
                // Inform MDLogger to pause
                Xlog.d(TAG, "Pause logging");
                informActivityPause();
            } else if (action.equals("com.mediatek.mdlogger.RESUME")) {
                // Inform MDLogger to resume
                Xlog.d(TAG, "Resume logging");
                informActivityResume();
            } else if (action.equals("com.mediatek.mdlogger.FORCE_MODEM_ASSERT")) {
                // Invoke testPollingMode
                Xlog.d(TAG, "Force modem assert mCurrentMode = " + mCurrentMode + " bPaused= " + bPaused);
                // The native assert test runs only while SD or USB logging is actively running. In
                // any other state the broadcast is only logged.
                if (((mCurrentMode == Utils.MODE_SD)
                        || (mCurrentMode == Utils.MODE_USB))
                        && (bPaused == false)) {
                    Xlog.d(TAG, "Do Force modem assert");
                    MDLoggerJNI.testPollingMode();
                }
            }
        }
    };

    private BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Xlog.i(TAG, "Receive the shutdown_IPO broadcast: " + intent);
            if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN_IPO")) {
                Xlog.d(TAG, "IPO Shutdown, stop service");
                // Only records the event. The actual stop happens in mSDStatusReceiver when the
                // card becomes unavailable afterwards.
                mReceivedIPOShutdown = true;
            }
        }
    };

    private BroadcastReceiver mActivityReceiver = new BroadcastReceiver() {
        // The activity reports its run state here. The service mirrors it into the native
        // auto-start mode, the notification and the monitor thread.
        public void onReceive(Context context, Intent intent) {
            Xlog.i(TAG, "Receive ModemLog activity broadcast: " + intent);
            if (intent.getAction().equals("com.mediatek.mdlogger.MDLoggerService")) {
                // A missing RunStatus extra counts as paused.
                bPaused = intent.getBooleanExtra("RunStatus", true);
                    
                Xlog.d(TAG, "Receive notify from activity, current mode is " + mCurrentMode + ", and pause is " + bPaused);
                // The native auto-start mode follows the run state: MODE_IDLE while paused, the
                // current mode while running.
                if (bPaused) {
                    MDLoggerJNI.setAutoStartMDLoggingMode(Utils.MODE_IDLE);
                    updateNotificationBar(Utils.NM_STATUS_STOP);
                } else {
                    MDLoggerJNI.setAutoStartMDLoggingMode(mCurrentMode);
                    updateNotificationBar(Utils.NM_STATUS_START);
                }
                
                // running 
                if ((bPaused == false) && (mCurrentMode != Utils.MODE_USB)) {
                    Xlog.i(TAG, "Thread notify mMonitorThreadStop = false");
                    mMonitorThreadStop = false;
                    runMonitoringLogSizeThread();
                } else if ((bPaused == true) && (mCurrentMode != Utils.MODE_USB)) {
                    Xlog.i(TAG, "Thread notify mMonitorThreadStop = true");
                    mMonitorThreadStop = true;
                    // notify wakes the monitor thread from its 30-second wait, so it sees the stop
                    // flag at once instead of after one more check.
                    synchronized(waitNextCheck) {
                        waitNextCheck.notify();
                        Xlog.i(TAG, "notify stop check log size");
                    }
                }
            }
        }
    };

    private BroadcastReceiver mSDStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Xlog.i(TAG, "Receive SD card status change broadcast: " + intent);
            // The volume comes from the storage_volume extra of the media intent; without it the
            // event is only logged.
            StorageVolume sv = (StorageVolume) intent.getExtra("storage_volume");
            if (sv == null) {
                Xlog.e(TAG, "StorageVolume is null!");
            } else {
                String sdPath = sv.getPath();
                // A null path is logged but the event is still handled. Only a non-null path that
                // differs from sdPathFromPropert is ignored.
                if (sdPath == null) {
                    Xlog.e(TAG, "Can not get sdcard path!");
                } else if (!(sdPath.equals(sdPathFromPropert))) {
                    Xlog.d(TAG, "The SD card path is not the right one: " + sdPath);
                    return;
                }

                String action = intent.getAction();
                if ((action.equals(Intent.ACTION_MEDIA_EJECT)) || (action.equals(Intent.ACTION_MEDIA_SHARED))
                        || (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))) {
                    Xlog.d(TAG, "SD card change to be unavailable");
                    // If SD logging was running, MODE_SD is saved so the mount branch can resume
                    // it. Otherwise the saved state is cleared, but only on the first unavailable
                    // event. setPreferenceLogMode itself writes only in SD mode.
                    if ((mCurrentMode == Utils.MODE_SD) && (bPaused == false)) {
                        setPreferenceLogMode("KEY_LOG_STATE", "MODE_SD");
                    } else if (!(sdcardErased == true)) {
                        setPreferenceLogMode("KEY_LOG_STATE", "");
                    }
                    // Only the first of several unavailable events pauses logging and shows the
                    // no-SD notification.
                    if (!(sdcardErased == true)) {
                        informActivityPause();
                        updateNotificationBar(Utils.NM_STATUS_NOSD); // "No SD card"
                        // An unmount that follows the IPO shutdown broadcast ends the service.
                        if (mReceivedIPOShutdown) {
                            // When receive shutdown_ipo, and the sd card is unmounted, means IPO sequence
                            // Stop service
                            Xlog.i(TAG, "IPO shut off");
                            MDLoggerService.this.stopSelf();
                        }
                    }
                    sdcardErased = true;
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    Xlog.d(TAG, "SD card change to be remounted bPaused = " + bPaused);
                    // A resume is attempted only when the card comes back while the service is on
                    // and logging is paused.
                    if ((bPaused == true) && (bServiceOn == true)) {
                        // Resume Modem Log
                        if (!(sdcardErased == true)) {
                            return;
                        }
                        // Each early return below leaves sdcardErased true, so a later mount event
                        // can still try to resume.
                        resumeLogState = sharedPrefLogState
                                .getString("KEY_LOG_STATE", null);
                        if (resumeLogState == null) {
                            return;
                        }
                        if (resumeLogState.equals("MODE_SD") == false) {
                            Xlog.d(TAG, "Preference is not SD card mode. Don't need to " + 
                                    "resume Modomlog.");
                            return;
                        }
                        // Example: with MODE_SD saved, a normal card and the mode still SD,
                        // informActivityResume clears bPaused and resumes native logging. A full
                        // or missing card leaves logging paused and the flag set.
                        int sdState = checkSDStatus();
                        if (sdState == Utils.SD_FULL) {
                            Xlog.d(TAG, "Check SD card: full");
                            return;
                        } else if (sdState == Utils.SD_NOT_EXIST) {
                            Xlog.d(TAG, "Check SD card: not exist");
                            return;
                        } else if (sdState == Utils.SD_NORMAL) {
                            Xlog.d(TAG, "Check SD card: normal");
                            if (mCurrentMode == Utils.MODE_SD) {
                                Xlog.i(TAG, "SD card remount and Resume MDLogger");
                                informActivityResume();
                            } else {
                                Xlog.i(TAG, "SD card remounted but currunt is not SD card mode and don't resume MDLogger");
                                return;
                            }
                        }
                    }
                    // Reached on every path of the mount branch that did not return early,
                    // including mounts while logging runs and a not-writable card.
                    sdcardErased = false;
                }
            }
        }
    };

    private BroadcastReceiver mCommonUIReceiver = new BroadcastReceiver() {
        // Only acts in SD mode, and only on a Stop command addressed from CommonUI to ModemLog.
        public void onReceive(Context context, Intent intent) {
            Xlog.d(TAG, "Receive Common UI broadcast: " + intent);
            if (mCurrentMode == Utils.MODE_SD) {
                if (intent.getAction().equals("com.mediatek.syslogger.action")) {
                    String from = intent.getStringExtra("From");
                    String to = intent.getStringExtra("To");
                    String command = intent.getStringExtra("Command");
                    // All three extras must be present; otherwise the broadcast is only logged.
                    if ((from == null) || (to == null) || (command == null)) {
                        Xlog.e(TAG, "Null string from Common UI!");
                    } else if (from.equals("CommonUI") && to.equals("ModemLog")) {
                        if (command.equals("Stop")) {
                            Xlog.d(TAG, "Stop logging from Common UI");
                            // Unlike informActivityPause, this pauses native logging directly on
                            // the calling thread. It also stores MODE_IDLE as the pending
                            // auto-start value, which setPrefereceLogQuryForJNI writes further
                            // down.
                            bPaused = true;
                            MDLoggerJNI.pauseMDLogging();
                            MDLoggerJNI.setAutoStartMDLoggingMode(Utils.MODE_IDLE);
                            mAutoStartMode = Utils.MODE_IDLE;
                            updateNotificationBar(Utils.NM_STATUS_STOP);
                            Intent it = new Intent("com.mediatek.syslogger.action");
                            it.putExtra("From", "ModemLog");
                            it.putExtra("To", "CommonUI");
                            it.putExtra("Command", "Stop");
                            it.putExtra("Return", "Normal");
                            // The preferences are written before the reply is sent, so whoever
                            // reads them after the reply sees the stopped state.
                            setPrefereceLogQuryForJNI();
                            sendBroadcast(it);
                        }
                    }
                }
            } else {
                Xlog.d(TAG, "Common UI: It is not SD mode!");
            }
        }
    };

    public void onCreate() {
        Xlog.d(TAG, "MDLoggerService onCreate");
        // Looked up once here; updateNotificationBar and onDestroy both depend on it being set.
        mNotficationBar = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // initate
        sharedPrefLogState = getSharedPreferences("PREF_LOG_STATE",
                Context.MODE_PRIVATE);
        // Any KEY_LOG_STATE left from an earlier run is passed to setPreferenceLogMode to be reset
        // to an empty string.
        if (sharedPrefLogState != null) {
            resumeLogState = sharedPrefLogState.getString("KEY_LOG_STATE", null);
            if (resumeLogState != null) {
                Xlog.d(TAG, "Re-Init sharedPrefLogState when MDLogger service is started.");
                setPreferenceLogMode("KEY_LOG_STATE", "");
            }
        } else {
            Xlog.e(TAG, "Log state sharedPrefLogState is null");
        }

        bRegisterBroadcast = false;
        if (storageManagerHandle == null) {
            storageManagerHandle = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        }
        // The system property debug.log2sd.defaultpath sets the root, with /mnt/sdcard when the
        // property is unset.
        sdPathFromPropert = SystemProperties.get("debug.log2sd.defaultpath", "/mnt/sdcard");

        // Created on the thread that runs onCreate, so its messages are handled on the main thread
        // alongside the broadcast receivers.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                int action = msg.what;
                if (action == MSGID_TICK_EVENT) {
                    // The first tick turns on the storage-state check in checkSDStatus for every
                    // later call.
                    delayForSDCardMount = true;
                    // The next tick is posted before the check, so ticks keep coming every
                    // DELAYED_TIME ms whatever the branches below do.
                    sendEmptyMessageDelayed(MSGID_TICK_EVENT, DELAYED_TIME);
                    // SD mode
                    if ((mCurrentMode == Utils.MODE_SD) && (bPaused == false)) {
                        int sdState = checkSDStatus();
                        if (Utils.SD_FULL == sdState) {
                            Xlog.d(TAG, "Check SD return: SD card is full, show SD card full"
                                + " dialog, inform activity pause");
                            showSDCardFull();
                            informActivityPause();
                        } else if (Utils.SD_NOT_WRITABLE == sdState) {
                            Xlog.d(TAG, "Check SD card return: SD card is not writable, show" + 
                                    " toast, inform activity pause");
                            Toast.makeText(MDLoggerService.this, "SD card is not writable", Toast.LENGTH_LONG).show();
                            informActivityPause();
                        } else if (Utils.SD_NOT_EXIST == sdState) {
                            informActivityPause();
                            showAlertDialog(MDLoggerService.this.getText(R.string.warning).toString(),
                                    MDLoggerService.this.getText(R.string.message_nosdcard).toString());
                        }
                    }
                } else if (action == MSGID_SHOW_ALERT_MEMORY_DUMP) {
                    Xlog.d(TAG, "Show Memory dump dialog when start service");
                    // Polling mode is ended the same way as for a MEMORYDUMP_DONE broadcast, but
                    // the dump folder is a fixed path instead of an extra.
                    bPaused = true;
                    informActivityStopPolling();
                    showMemoryDumpDone("/data/mdl/bootupLog");
                } else {
                    Xlog.e(TAG, "ModemLog Service encounter undefined message ID: " + action);
                }
            }
        };
        // The first tick comes 90000 ms after creation; until then delayForSDCardMount stays
        // false.
        mHandler.sendEmptyMessageDelayed(MSGID_TICK_EVENT, 90000);
    }

    public void onDestroy() {
        Xlog.d(TAG, "MDLoggerService onDestroy");

        // unregister broadcast receiver; the filters are set when they are registered
        if (mShutdownActionFilter != null) {
            unregisterReceiver(mShutdownReceiver);
            unregisterReceiver(mActivityReceiver);
            unregisterReceiver(mMDLoggerReceiver);
            unregisterReceiver(mADBShellReceiver);
            Xlog.v(TAG, "unregister common ui receiver");
            unregisterReceiver(mCommonUIReceiver);
            Xlog.v(TAG, "unregister shutdown receiver");
            Xlog.v(TAG, "unregister activity receiver");
            Xlog.v(TAG, "unregister mdlogger receiver");
            Xlog.v(TAG, "unregister adb receiver");
        }

        // The flag is set before notifyAll, so a monitor thread woken from its wait sees it and
        // leaves its loop.
        mMonitorThreadStop = true;
        synchronized (waitNextCheck) {
            waitNextCheck.notifyAll();
        }
        // Stops the SD tick from re-posting itself.
        mHandler.removeMessages(MSGID_TICK_EVENT);
        // The SD receiver is registered only in SD mode, so it has its own flag.
        if (bRegisterBroadcast == true) {
            unregisterReceiver(mSDStatusReceiver);
            Xlog.v(TAG, "unregister sd status receiver");
        }
        mNotficationBar.cancelAll();
        bServiceOn = false;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is how the system restarts a START_STICKY service after its process was
        // killed. The state is therefore rebuilt from the native logger instead of from extras.
        if (intent == null) {
            Xlog.e(TAG, "START_STICKY work intent is null.");
            mCurrentMode = MDLoggerJNI.getCurrentMDLoggingMode();
            if (mCurrentMode == Utils.MODE_IDLE) {
                Xlog.e(TAG, "Intent is null. but service is idle");
                // With START_NOT_STICKY the system does not restart the service again after this
                // start.
                return START_NOT_STICKY;
            }

            bPaused = MDLoggerJNI.isMDLoggingPaused();

            // Same registration as the main path below, done only when the service was not already
            // on.
            if (bServiceOn == false) {
                registerShutdownListener();
                if (mCurrentMode == Utils.MODE_SD) {
                    registerSDStatusListener();
                }
                registerActivityListener();
                registerMDLoggerListener();
                registerADBShellListener();
                registerCommonUIListener();

                // In polling mode the dump dialog is shown after 1 s if the dump has finished, or
                // after 3 s otherwise.
                if (mCurrentMode == Utils.MODE_POLLING) {
                    if (MDLoggerJNI.isMemoryDumpDone()) {
                        Xlog.d(TAG, "Memory dump is done, send the message to show memory dump dialog");
                        mHandler.sendEmptyMessageDelayed(MSGID_SHOW_ALERT_MEMORY_DUMP, DELAYED_TIME);
                    } else {
                        Xlog.d(TAG, "Memory dump is going to be done, send the delay message "
                            + "to show memory dump dialog");
                        mHandler.sendEmptyMessageDelayed(MSGID_SHOW_ALERT_MEMORY_DUMP, 3000);
                    }
                }
            } else {
                Xlog.i(TAG, "Service is already running");
            }

            bServiceOn = true;

            // ret only chooses which notification is shown at the end; SD mode starts the size
            // monitor either way.
            boolean ret = true;
            if (mCurrentMode == Utils.MODE_SD) {
                int sdState = checkSDStatus();
                if (sdState != Utils.SD_NORMAL) {
                    Xlog.d(TAG, "Check SD card state is " + sdState);
                    ret = false;
                }
                runMonitoringLogSizeThread();
            }

            setPrefereceLogQuryForJNI();
            
            // Existing notifications are cleared before startForeground posts the current status.
            mNotficationBar.cancelAll();
            if ((bPaused == false) && (ret == true)) {
                updateNotificationBar(Utils.NM_STATUS_START);
            } else if ((bPaused == true) || (ret == false)) {
                updateNotificationBar(Utils.NM_STATUS_STOP);
            }

            Xlog.i(TAG, "Service onStartCommand done by null intent.");
            return START_STICKY;
        }

        // Any other action still rebuilds the mode. In a non-idle mode it shows the stop
        // notification and marks the service off.
        if (!intent.getAction().equals("com.mediatek.mdlogger.MDLoggerService")) {
            Xlog.e(TAG, "intent error: " + intent);
            mCurrentMode = MDLoggerJNI.getCurrentMDLoggingMode();
            if (mCurrentMode == Utils.MODE_IDLE) {
                Xlog.e(TAG, "Intent is null. but service is idle");
                return START_NOT_STICKY;
            }

            mNotficationBar.cancelAll();
            updateNotificationBar(Utils.NM_STATUS_STOP);
            bServiceOn = false;
            return START_STICKY;
        }

        Xlog.d(TAG, "MDLoggerService onStartCommand");
        Xlog.d(TAG, "Receive intent: " + intent.getAction() + " with flags " + flags);
        boolean ret = true;

        // The ActivityStartService extra says who started the service; a missing extra counts as
        // FROM_MDLOGGER.
        int fromWhom = intent.getIntExtra("ActivityStartService", Utils.FROM_MDLOGGER);
        if (fromWhom == Utils.FROM_ACTIVITY) {
            // 2: Intent from MDLoggerTest
            Xlog.i(TAG, "Start service from activity");
            // Missing extras default to SD mode and running.
            mCurrentMode = intent.getIntExtra("LoggingMode", Utils.MODE_SD);
            bPaused = intent.getBooleanExtra("RunStatus", false);
        } else if (fromWhom == Utils.FROM_UPATE_PREF) {
            // 5: Only refresh the state and the preferences
            mCurrentMode = MDLoggerJNI.getCurrentMDLoggingMode();
            bPaused = MDLoggerJNI.isMDLoggingPaused();
            mAutoStartMode = MDLoggerJNI.getAutoStartMDLoggingMode();
            if ((bPaused == false) && (mCurrentMode != Utils.MODE_USB)) {
                Xlog.i(TAG, "On start command Thread mMonitorThreadStop = false");
                mMonitorThreadStop = false;
                runMonitoringLogSizeThread();
            }
            setPrefereceLogQuryForJNI();
            Xlog.i(TAG, "Start service to init prefrence");
            // Returns before the receiver registration and notification code below, so this path
            // only refreshes the fields, the preferences and the monitor thread.
            return Service.START_STICKY;
        } else if (fromWhom == Utils.FROM_MDLOGGER) {
            // 1: Intent from MDLogger
            Xlog.i(TAG, "Start service from mdlogger");
            mCurrentMode = MDLoggerJNI.getCurrentMDLoggingMode();
            // mCheck keeps the pause state from before the native query. A repeated start that
            // changes nothing can then return early below.
            boolean mCheck = bPaused;
            bPaused = MDLoggerJNI.isMDLoggingPaused();
            if (mCurrentMode == Utils.MODE_SD) {
                // Saved so a later card remount can resume SD logging.
                setPreferenceLogMode("KEY_LOG_STATE", "MODE_SD");
                if (bPaused == false) {
                    Xlog.i(TAG, "On start command Thread mMonitorThreadStop = false");
                    mMonitorThreadStop = false;
                    runMonitoringLogSizeThread();
                }
            }
            setPrefereceLogQuryForJNI();
            // Already on and the pause state unchanged: the receivers and notification stay as
            // they are.
            if ((bServiceOn == true) && (mCheck == bPaused)) {
                Xlog.i(TAG, "Start service bServiceOn is true");
                return START_STICKY;
            }
        } else if (fromWhom == Utils.FROM_COMMONUI) {
            // 3: Intent from Common UI
            Xlog.i(TAG, "Start service from common ui");
            // Reply to the common UI, sent later from the Handler.
            Intent it = new Intent("com.mediatek.syslogger.action");
            it.putExtra("From", "ModemLog");
            it.putExtra("To", "CommonUI");
            it.putExtra("Command", "Start");
            // AlreadyRun is provisional. putExtra on the same key replaces it when the card turns
            // out full or missing.
            if (bPaused == false) {
                // Modem is running
                Xlog.d(TAG, "MDLogger is already running");
                it.putExtra("Return", "AlreadyRun");
            } 

            // A card that is not writable matches none of these branches, so ret stays true and
            // Return stays as it was.
            int sdState = checkSDStatus();
            if (sdState == Utils.SD_FULL) {
                Xlog.d(TAG, "Check SD card: full");
                it.putExtra("Return", "SDCardFull");
                ret = false;
            } else if (sdState == Utils.SD_NOT_EXIST) {
                Xlog.d(TAG, "Check SD card: not exist");
                it.putExtra("Return", "NoSDCard");
                ret = false;
            } else if (sdState == Utils.SD_NORMAL) {
                Xlog.d(TAG, "Check SD card: normal");
                // If the service was not yet on, logging starts fresh in SD mode. If it is on in
                // SD mode, logging is resumed. Any other mode sets ret false, but the reply still
                // says Normal.
                if (bServiceOn == false) {
                    MDLoggerJNI.startMDLogging(Utils.MODE_SD);
                    MDLoggerJNI.setAutoStartMDLoggingMode(Utils.MODE_SD);
                    mCurrentMode = Utils.MODE_SD;
                    mAutoStartMode = Utils.MODE_SD;
                    bPaused = false;
                    Xlog.i(TAG, "CommonUI: Start MDLogger");
                } else if (mCurrentMode == Utils.MODE_SD) {
                    MDLoggerJNI.resumeMDLogging();
                    MDLoggerJNI.setAutoStartMDLoggingMode(Utils.MODE_SD);
                    mAutoStartMode = Utils.MODE_SD;
                    bPaused = false;
                    Xlog.i(TAG, "CommonUI: Resume MDLogger");
                } else {
                    ret = false;
                }
                if (!it.hasExtra("Return")) {
                    it.putExtra("Return", "Normal");
                }
            }
            setPrefereceLogQuryForJNI();
            // The reply is posted on mHandler 2000 ms later instead of being sent now.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    sendBroadcast(it);
                }
            }, 2000);

            Xlog.d(TAG, "CommonUI: return the info");
        } else if (fromWhom == Utils.FROM_AUTOTEST) {
            // 4: Intent from Auto Test
            Xlog.i(TAG, "Start service from Auto Test");
            // Auto test works only in SD mode; any other mode just sets ret false.
            mCurrentMode = MDLoggerJNI.getCurrentMDLoggingMode();
            if (mCurrentMode == Utils.MODE_SD) {
                int sdState = checkSDStatus();
                if (sdState != Utils.SD_NORMAL) {
                    Xlog.d(TAG, "Check SD card state is " + sdState);
                    ret = false;
                } else { // SD card is available
                    if (bServiceOn == false) {
                        MDLoggerJNI.startMDLogging(Utils.MODE_SD);
                        MDLoggerJNI.setAutoStartMDLoggingMode(Utils.MODE_SD);
                        mCurrentMode = Utils.MODE_SD;
                        mAutoStartMode = Utils.MODE_SD;
                        bPaused = false;
                        Xlog.i(TAG, "Auto Test: Start MDLogger");
                    } else if (mCurrentMode == Utils.MODE_SD) {
                        MDLoggerJNI.resumeMDLogging();
                        MDLoggerJNI.setAutoStartMDLoggingMode(Utils.MODE_SD);
                        mAutoStartMode = Utils.MODE_SD;
                        bPaused = false;
                        Xlog.i(TAG, "Auto Test: Resume MDLogger");
                    } else {
                        ret = false;
                    }
                    // The final pause state is read again from the native side after the start or
                    // resume call.
                    bPaused = MDLoggerJNI.isMDLoggingPaused();
                }
            } else {
                ret = false;
            }
            setPrefereceLogQuryForJNI();
        }

        Xlog.d(TAG, "Current Mode is " + mCurrentMode + ", and Running status is "
                + (!bPaused));
        // Registers every receiver once per service lifetime; the SD receiver only when SD mode is
        // current.
        if (bServiceOn == false) {
            registerShutdownListener();
            if (mCurrentMode == Utils.MODE_SD) {
                registerSDStatusListener();
            }
            registerCommonUIListener();
            registerActivityListener();
            registerMDLoggerListener();
            registerADBShellListener();

            if (mCurrentMode == Utils.MODE_POLLING) {
                if (MDLoggerJNI.isMemoryDumpDone()) {
                    Xlog.d(TAG, "Memory dump is done, send the message to show memory dump dialog");
                    mHandler.sendEmptyMessageDelayed(MSGID_SHOW_ALERT_MEMORY_DUMP, DELAYED_TIME);
                } else {
                    Xlog.d(TAG, "Memory dump is going to be done, send the delay "
                        + "message to show memory dump dialog");
                    mHandler.sendEmptyMessageDelayed(MSGID_SHOW_ALERT_MEMORY_DUMP, 3000);
                }
            }
            
        } else {
            Xlog.i(TAG, "Service is already running");
        }

        // Every mode other than idle and USB gets the size monitor, polling mode included.
        if ((mCurrentMode != Utils.MODE_IDLE)
                && (mCurrentMode != Utils.MODE_USB)) {
            Xlog.i(TAG, "On start command Thread mMonitorThreadStop = false");
            mMonitorThreadStop = false;
            runMonitoringLogSizeThread();
        }

        bServiceOn = true;
        mNotficationBar.cancelAll();
        // Example: running with a normal card gives the start notification. A paused state or any
        // failed check (ret false) gives the stop notification.
        if ((bPaused == false) && (ret == true)) {
            updateNotificationBar(Utils.NM_STATUS_START);
        } else if ((bPaused == true) || (ret == false)) {
            updateNotificationBar(Utils.NM_STATUS_STOP);
        }

        Xlog.i(TAG, "Service onStartCommand done");
        return START_STICKY;
    }

    /**
     * Binding is not supported; the service is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerMDLoggerListener() {
        // A new filter is built on each call; the receivers below it are registered the same way.
        mMDLoggerFilter = new IntentFilter();
        mMDLoggerFilter.addAction("com.mediatek.mdlogger.LOGFILE_NOTEXIST");
        mMDLoggerFilter.addAction("com.mediatek.mdlogger.FAIL_SENDFILTER");
        mMDLoggerFilter.addAction("com.mediatek.mdlogger.MEMORYDUMP_START");
        mMDLoggerFilter.addAction("com.mediatek.mdlogger.MEMORYDUMP_DONE");
        mMDLoggerFilter.addAction("com.mediatek.mdlogger.FAIL_WRITEFILE");
        mMDLoggerFilter.addAction("com.mediatek.mdlogger.SDCARD_NOTEXIST");
        mMDLoggerFilter.addAction("com.mediatek.mdlogger.SDCARD_FULL");
        registerReceiver(mMDLoggerReceiver, mMDLoggerFilter);
        Xlog.i(TAG, "Register MDLogger listener");
    }

    private void registerADBShellListener() {
        mADBShellFilter = new IntentFilter();
        mADBShellFilter.addAction("com.mediatek.mdlogger.STOP");
        mADBShellFilter.addAction("com.mediatek.mdlogger.PAUSE");
        mADBShellFilter.addAction("com.mediatek.mdlogger.RESUME");
        mADBShellFilter.addAction("com.mediatek.mdlogger.ENABLE_AUTOSTART");
        mADBShellFilter.addAction("com.mediatek.mdlogger.DISABLE_AUTOSTART");
        mADBShellFilter.addAction("com.mediatek.mdlogger.ENABLE_MEMORYDUMP");
        mADBShellFilter.addAction("com.mediatek.mdlogger.DISABLE_MEMORYDUMP");
        mADBShellFilter.addAction("com.mediatek.mdlogger.FORCE_MODEM_ASSERT");
        // only the shell and the system, which hold DUMP, may send these commands
        registerReceiver(mADBShellReceiver, mADBShellFilter, android.Manifest.permission.DUMP, null);
        Xlog.i(TAG, "Register ADB Shell listener");
    }

    private void registerShutdownListener() {
        // Only the IPO shutdown action.
        mShutdownActionFilter = new IntentFilter();
        mShutdownActionFilter.addAction("android.intent.action.ACTION_SHUTDOWN_IPO");
        registerReceiver(mShutdownReceiver, mShutdownActionFilter);
        Xlog.i(TAG, "Register IPO Shutdown listener");
    }

    private void registerActivityListener() {
        mActivityFilter = new IntentFilter();
        // The activity sends its run state with this same action, the one also used to start the
        // service.
        mActivityFilter.addAction("com.mediatek.mdlogger.MDLoggerService");
        registerReceiver(mActivityReceiver, mActivityFilter);
        Xlog.i(TAG, "Register Activity listener");
    }

    private void registerSDStatusListener() {
        mSDStatusFilter = new IntentFilter();
        mSDStatusFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mSDStatusFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mSDStatusFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mSDStatusFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media intents carry the volume's file URI as data, and a filter with no data scheme
        // would not match them.
        mSDStatusFilter.addDataScheme("file");
        registerReceiver(mSDStatusReceiver, mSDStatusFilter);
        // Lets onDestroy know this receiver must be unregistered.
        bRegisterBroadcast = true;
        Xlog.i(TAG, "Register SD Status listener");
    }

    /**
     * Writes with a synchronous commit, but only while mCurrentMode is SD; in any other mode the
     * call changes nothing.
     */
    private void setPreferenceLogMode(String key, String value) {
        // Opens the preferences again if onCreate could not.
        if (sharedPrefLogState == null){
            sharedPrefLogState = getSharedPreferences("PREF_LOG_STATE",
                    Context.MODE_PRIVATE);
        }
        if (sharedPrefLogState != null) {
            if (mCurrentMode == Utils.MODE_SD) {
                SharedPreferences.Editor editor = sharedPrefLogState.edit();
                editor.putString(key, value);
                if (editor.commit() == true) {
                    Xlog.d(TAG, "Set sharedPrefLogState is " + value);
                } else {
                    Xlog.e(TAG, "Set sharedPrefLogState MODE_SD failed.");
                }
            }
        }
    }

    /**
     * Writes the current mode and pause state, plus a pending auto-start mode, in one synchronous
     * commit.
     */
    private void setPrefereceLogQuryForJNI() {
        if (sharedPrefLogQueryJNI == null) {
            sharedPrefLogQueryJNI = getSharedPreferences("PREF_LOG_QUERY_TABLE",
                    Context.MODE_PRIVATE);
        }
        if (sharedPrefLogQueryJNI != null) {
            SharedPreferences.Editor editor = sharedPrefLogQueryJNI.edit();
            editor.putInt("PREF_CURRENT_MODE", mCurrentMode);
            editor.putBoolean("PREF_LOG_PAUSED", bPaused);
            // Example: after the common-UI Stop, mAutoStartMode is MODE_IDLE and gets written. The
            // next call finds -1 and leaves the stored PREF_AUTO_START as it is.
            if (mAutoStartMode != -1) {
                editor.putInt("PREF_AUTO_START", mAutoStartMode);
            }

            // Reset even if the commit fails, so a failed write is not retried.
            mAutoStartMode = -1;
            if (editor.commit() == false) {
                Xlog.e(TAG, "Set sharedPrefLogQueryJNI failed. ");
            }
        } else {
            Xlog.e(TAG, "sharedPrefLogQueryJNI is null ");
        }
    }

    private void registerCommonUIListener() {
        mCommonUIFilter = new IntentFilter();
        mCommonUIFilter.addAction("com.mediatek.syslogger.action");
        registerReceiver(mCommonUIReceiver, mCommonUIFilter);
        Xlog.i(TAG, "Register Common UI listener");
    }

    private void informActivityPauseUI() {
        // Acts only while SD logging runs; the flag and the notification change on the caller's
        // thread.
        Xlog.d(TAG, "Pause UI: current mode is " + mCurrentMode + ", and pause is " + bPaused);
        if ((mCurrentMode == Utils.MODE_SD) && (bPaused == false)) {
            Xlog.d(TAG, "Inform Activity to pause");
            bPaused = true;
            new Thread() {
                public void run() {
                    Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerTest_PAUSE");
                    intent.putExtra("FromService", true);
                    Xlog.d(TAG, "Inform Activity to pause: " + intent);
                    sendBroadcast(intent);
                }
            }.start();
            updateNotificationBar(Utils.NM_STATUS_STOP);
        }
    }

    private void informActivityPause() {
        Xlog.d(TAG, "Pause: current mode is " + mCurrentMode + ", and pause is " + bPaused);
        // Does nothing unless SD logging is running, so repeated pause events stay harmless.
        if ((mCurrentMode == Utils.MODE_SD) && (bPaused == false)) {
            bPaused = true;
            // The preferences are written once before the native pause, so readers see paused at
            // once, and again on the worker thread after the pause.
            setPrefereceLogQuryForJNI();
            // The native pause and the broadcast run on a new thread, so the caller returns before
            // they finish.
            new Thread() {
                public void run() {
                    Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerTest_PAUSE");
                    intent.putExtra("FromService", true);
                    Xlog.d(TAG, "Inform MDLogger to pause");
                    MDLoggerJNI.pauseMDLogging();
                    Xlog.d(TAG, "Inform Activity to pause: " + intent);
                    sendBroadcast(intent);
                    setPrefereceLogQuryForJNI();
                }
            }.start();
            updateNotificationBar(Utils.NM_STATUS_STOP);
        }
    }

    private void informActivityResume() {
        Xlog.d(TAG, "Resume: current mode is " + mCurrentMode + ", and pause is " + bPaused);
        // The mirror of informActivityPause, but the preferences are written only once, before the
        // native resume.
        if ((mCurrentMode == Utils.MODE_SD) && (bPaused == true)) {
            bPaused = false;
            setPrefereceLogQuryForJNI();
            new Thread() {
                public void run() {
                    Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerTest_RESUME");
                    intent.putExtra("FromService", true);
                    Xlog.d(TAG, "Inform MDLogger to resume");
                    MDLoggerJNI.resumeMDLogging();
                    Xlog.d(TAG, "Inform Activity to resume: " + intent);
                    sendBroadcast(intent);
                }
            }.start();
            updateNotificationBar(Utils.NM_STATUS_START);
        }
    }

    private void informActivityStop() {
        Xlog.d(TAG, "Stop: current mode is " + mCurrentMode + ", and pause is " + bPaused);
        // Unlike pause and resume, the native stop and the broadcast run on the calling thread,
        // and the service then stops itself.
        if ((mCurrentMode == Utils.MODE_SD)
                || (mCurrentMode == Utils.MODE_USB)) {
            Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerTest_STOP");
            Xlog.d(TAG, "Inform Activity to stop: " + intent);
            MDLoggerJNI.stopMDLogging();
            Xlog.d(TAG, "Stop service by self");
            sendBroadcast(intent);
            Xlog.d(TAG, "Inform MDLogger to stop");
            stopSelf();
        }
    }

    private void informActivityStartPolling() {
        // Tells the activity a memory dump has begun; mCurrentMode is set by the caller.
        Xlog.d(TAG, "Inform Activity that start polling");
        Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerTest_STARTPOLLING");
        sendBroadcast(intent);
    }

    private void informActivityStopPolling() {
        Xlog.d(TAG, "Inform Activity that stop polling");
        Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerTest_STOPPOLLING");
        sendBroadcast(intent);
    }

    private void showMemoryDumpDone(String logFolderPath) {

        // The alarm URI and Ringtone are looked up once and then reused on later dumps.
        if (alertRingUri == null) {
            alertRingUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }

        if (alertRingUri != null) {
            Xlog.d(TAG, "Play the ringtone");
            if (assertRingtone == null) {
                assertRingtone = RingtoneManager.getRingtone(this, alertRingUri);
            } 
            if (assertRingtone != null) {
                assertRingtone.play();
            }
        }

        Xlog.i(TAG, "Show memory dump dialog");
        // The message is the memorydump_done text followed directly by the folder path.
        String message = getText(R.string.memorydump_done).toString() + logFolderPath;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.warning).toString()).setMessage(message);
        // OK and cancel both reset the modem on a new thread and stop the ringtone.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Xlog.d(TAG, "Click OK in memory dump done dialog");
                new Thread() {
                    public void run() {
                        MDLoggerJNI.resetModem();
                    }
                }.start();
                if (assertRingtone != null) {
                    assertRingtone.stop();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // A Service has no activity window, so the dialog is given the system-alert window type to
        // be shown from here.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Xlog.d(TAG, "Press cancel in memory dump done dialog");
                new Thread() {
                    public void run() {
                        MDLoggerJNI.resetModem();
                    }
                }.start();
                if (assertRingtone != null) {
                    assertRingtone.stop();
                }
            }
        });

        dialog.show();
    }

    private void showSDCardFull() {
        Xlog.i(TAG, "Show SD card full dialog");
        // Warns with a dialog, then plays the default notification sound through a new Ringtone
        // each call.
        showAlertDialog(this.getText(R.string.warning).toString(),
                this.getText(R.string.sdcard_full).toString());

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert != null) {
            Xlog.d(TAG, "Play the ringtone");
            Ringtone rt = RingtoneManager.getRingtone(this, alert);
            if (rt != null) {
                rt.play();
            }
        }
    }

    private void showAlertDialog(String title, String message) {
        Xlog.i(TAG, "Show alert dialog");
        // A one-button dialog whose OK only logs; shown as a system alert, as in
        // showMemoryDumpDone.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Xlog.d(TAG, "Click OK in alert dialog");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void updateNotificationBar(int status) {
        // An unknown status leaves icon 0 and the label text, and no startForeground call is made
        // for it.
        int icon = 0;
        CharSequence text = getText(R.string.mdlog_service_label);
        if (status == Utils.NM_STATUS_START) {
            icon = android.R.drawable.btn_star_big_on;
            text = getText(R.string.mdlog_service_start);
        } else if (status == Utils.NM_STATUS_STOP) {
            icon = android.R.drawable.btn_star_big_off;
            text = getText(R.string.mdlog_service_stopped);
        } else if (status == Utils.NM_STATUS_NOSD) {
            icon = android.R.drawable.btn_star;
            text = getText(R.string.mdlog_service_nosd);
        }

        Notification notification = new Notification(icon, text, System.currentTimeMillis());

        PendingIntent contentIntent;
        Intent backIntent = new Intent();
        // Tapping opens the SysLogger activity on its Modem page when that activity resolves on
        // the device, and this app's MDLoggerTest otherwise.
        backIntent.setComponent(new ComponentName("com.mediatek.engineermode",
            "com.mediatek.engineermode.syslogger.SysLogger"));
        backIntent.putExtra("WHICH", "Modem");
        if (getPackageManager().resolveActivity(backIntent, 0) != null) {
            contentIntent = PendingIntent.getActivity(this, 0, backIntent, 0);
        } else {
            Intent myIntent = new Intent(this, MDLoggerTest.class);
            contentIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
            Xlog.e(TAG, "Can't resolve activity SysLogger!");
        }

        notification.setLatestEventInfo(this, getText(R.string.mdlog_service_label), text, contentIntent);
        // Each status posts under its own id, its string resource id, and every one of the three
        // keeps the service in the foreground, even while stopped.
        if (status == Utils.NM_STATUS_START) {
            Xlog.v(TAG, "Update notification bar: start");
            startForeground(R.string.mdlog_service_start, notification);
        } else if (status == Utils.NM_STATUS_STOP) {
            Xlog.v(TAG, "Update notification bar: stop");
            startForeground(R.string.mdlog_service_stopped, notification);
        } else if (status == Utils.NM_STATUS_NOSD) {
            Xlog.v(TAG, "Update notification bar: no sd card ");
            startForeground(R.string.mdlog_service_nosd, notification);
        }
    }

    // Returns 0: available, 1: full, 2: not exist, 3: not writable
    private int checkSDStatus() {
        try {
            // The storage state counts only after the first tick, and only when the path contains
            // sdcard in any letter case. Example: with /mnt/sdcard unmounted, a call 100 s after
            // creation returns SD_NOT_EXIST, while at 10 s it falls through to the file checks.
            if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    && (delayForSDCardMount)
                    && (sdPathFromPropert.toLowerCase().contains("sdcard"))) {
                Xlog.i(TAG, "The SD Card is not available");
                return Utils.SD_NOT_EXIST;
            }

            // A missing directory counts as no card, and an existing one that cannot be written as
            // not writable.
            File sdroot = new File(sdPathFromPropert);
            if (!(sdroot.exists())) {
                Xlog.i(TAG, "The SD Card doesn't exist");
                return Utils.SD_NOT_EXIST;
            } else if (!(sdroot.canWrite())) {
                Xlog.i(TAG, "The SD Card is not writtable");
                return Utils.SD_NOT_WRITABLE;
            }

            // Free space is worked out in kilobytes. A 4096-byte block size gives 4 per block, so
            // 1000 free blocks make 4000K, which is compared with Utils.RESERVED_SIZE.
            StatFs stat = new StatFs(sdroot.getPath());
            int availableBlocks = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize() / 1024;
            long availableSize = availableBlocks * blockSize;
            if (availableSize < Utils.RESERVED_SIZE) {
                Xlog.i(TAG, "The SD Card has not enough space");
                Xlog.i(TAG, "Available blocks is " + availableBlocks + " and block size is "
                    + blockSize + ", and total available " + availableSize + "K");
                return Utils.SD_FULL;
            }
        } catch (Exception e) {
            Xlog.e(TAG, "Exception: Failed to get the SD card status");
            e.printStackTrace();
            Xlog.i(TAG, "The SD Card is not available");
            return Utils.SD_NOT_EXIST;
        }

        return Utils.SD_NORMAL;
    }

    private void runMonitoringLogSizeThread() {
        // If a monitor loop is already alive, clearing the stop flag is enough to keep it looping,
        // and no second thread is made.
        if (mMonitorThreadRunning) {
            mMonitorThreadStop = false;
        } else {
            mThread = new Thread(new Runnable() {
                public void run() {
                    mMonitorThreadStop = false;
                    Xlog.d(TAG, "Start Check log thread");
                    // The limit is in megabytes, as the log line below shows. It falls back to
                    // LOG_SIZE_MODE1_SIZE when the preferences cannot be opened.
                    int mSize = Utils.LOG_SIZE_MODE1_SIZE;
                    if(sharedPrefLogQueryJNI == null) {
                        sharedPrefLogQueryJNI = getSharedPreferences(
                                "PREF_LOG_QUERY_TABLE", Context.MODE_PRIVATE);
                    }
                    if (sharedPrefLogQueryJNI != null) {
                        // PREF_LOG_SIZE_CUST_INIT of 0 means the size was never set up, so it is
                        // read from the config file once and stored. Later runs take
                        // PREF_LOG_SIZE_CUST_SIZE.
                        if (sharedPrefLogQueryJNI.getInt(
                                "PREF_LOG_SIZE_CUST_INIT", 0) == 0) {
                            mSize = initLogCustmizeSize();
                        } else {
                            mSize = sharedPrefLogQueryJNI.getInt(
                                    "PREF_LOG_SIZE_CUST_SIZE", Utils.LOG_SIZE_MODE1_SIZE);
                        }
                    }
                    // The stop-until-full setting skips the loop entirely, so no log is cleared
                    // and the thread ends at once.
                    if(mSize == Utils.LOG_SIZE_MODE_STOP_UNTIL_FULL) {
                        mMonitorThreadStop = true;
                        Xlog.d(TAG, "Full sd card mode " + mSize);
                    }
                    // Each pass trims the logs under sdPathFromPropert to mSize, then waits.
                    while (mMonitorThreadStop == false) {
                        Xlog.d(TAG, "Check Log Limited Size:" + mSize + 
                                "M. sd path:" + sdPathFromPropert);
                        // Check SD card size
                        MDLoggerClearLog.getInstance().checkAndClearLog(mSize, 
                                sdPathFromPropert);
                        synchronized (waitNextCheck) {
                            try {
                                // Waits up to 30 seconds between checks; a notify from the
                                // activity receiver or onDestroy ends the wait early.
                                waitNextCheck.wait(30000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Cleared on exit, so the next runMonitoringLogSizeThread call builds a new
                    // thread.
                    mMonitorThreadRunning = false;
                    Xlog.i(TAG, "Exit Check log thread");
                }
            });
            // Marked running before start, so a second call on the main thread before the new
            // thread runs does not create another.
            mMonitorThreadRunning = true;
            mThread.start();
        }
    }

    /**
     * Called only from the monitor thread after sharedPrefLogQueryJNI was checked non-null. It
     * stores the size and the init marker together so the file is read only once.
     */
    private int initLogCustmizeSize() {
        int mDefaultSize = getCustSizeFromProperty();
        SharedPreferences.Editor editor = sharedPrefLogQueryJNI.edit();
        editor.putInt("PREF_LOG_SIZE_CUST_INIT", 1);
        editor.putInt("PREF_LOG_SIZE_CUST_SIZE", mDefaultSize);
        if (editor.commit() == false) {
            Xlog.e(TAG, "Set init customize size failed.");
        }
        return mDefaultSize;
    }

    /**
     * Reads com.mediatek.log.modem.maxsize from the config file. A missing file or a load or close
     * error returns LOG_SIZE_MODE1_SIZE without the minimum check below.
     */
    private int getCustSizeFromProperty() {
        int defaultValue = Utils.LOG_SIZE_MODE1_SIZE;
        Properties myProps = new Properties();
        FileInputStream MyInputStream;
        try {
            MyInputStream = new FileInputStream(
                    "/system/etc/mtklog-config.prop");
        } catch (FileNotFoundException e) {
            Xlog.e(TAG, "File Not Found Exception " + e.toString());
            return defaultValue;
        }
        try {
            myProps.load(MyInputStream);
        } catch (IOException e) {
            Xlog.e(TAG, "IOException load\ufffd\ufffd " + e.toString());
            return defaultValue;
        }
        String myPropValue = myProps
                .getProperty("com.mediatek.log.modem.maxsize");
        try {
            MyInputStream.close();
        } catch (IOException e) {
            Xlog.e(TAG, "IOException close " + e.toString());
            return defaultValue;
        }

        // A missing property gives a null string, which Integer.parseInt rejects with
        // NumberFormatException, and the default is kept.
        try {
            defaultValue = Integer.parseInt(myPropValue);
        } catch (NumberFormatException e) {

        }
        // Example: a configured value below LOG_SIZE_MODE0_SIZE is raised to it, while a larger
        // valid value passes through unchanged; the default also goes through this check.
        if (defaultValue < Utils.LOG_SIZE_MODE0_SIZE) {
            Xlog.e(TAG, "Min size is 600" + 
                    "M, but custmize value is " + defaultValue + "M ");
            defaultValue = Utils.LOG_SIZE_MODE0_SIZE;
        }
        Xlog.i(TAG, "Custmize value is " + defaultValue + "M.");
        return defaultValue;
    }

}
