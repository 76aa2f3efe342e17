/*
 * Runs modem logging from one screen: the user picks SD or USB mode, sets a maximum log size in
 * megabytes, starts or pauses logging, toggles auto start and clears old SD logs. Each user action
 * updates the flags mCurrentMode, bStarted, bPaused and bCheckAutoStart, writes them to the
 * PREF_LOG_QUERY_TABLE preferences through setPrefereceLogQuryForJNI, calls MDLoggerJNI, and then
 * starts the logging service or broadcasts to it. State comes back by two routes: the same
 * preferences, which getMDLoggerInfo reads on create and on resume, and service broadcasts, which
 * mServiceReceiver handles. Worker threads here do file work and sleeps only, and post to
 * mMessageHandler, which shows toasts and dismisses the shared progress dialog on the main thread.
 * The start, stop and auto-start listeners do nothing until initUI sets bUIInit, so onCreate reads
 * the stored state before it builds the controls.
 */
package com.mediatek.mdlogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mediatek.xlog.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class MDLoggerTest extends Activity {

    private static final String TAG = "ModemLog_Activity";

    /**
     * Posted by worker threads to dismiss waitingStopDialog on the main thread, both after the
     * two-second pause wait and after old logs have been cleared.
     */
    private static final int MSGID_STOP_TIMEOUT = 1002;
    /**
     * Posted by the background space check when existing mdlog files are too small to free the
     * space SD logging needs, so the toast is shown from the main thread.
     */
    private static final int MSGID_NOTIFY_SD_RECYCLE = 1003;

    //resource handles
    private TextView mInfoToShow;
    private RadioButton mRadBtnUSBMode;
    private RadioButton mRadBtnSDMode;
    private RadioGroup mRadGrpMode;
    private Button mBtnStart;
    private Button mBtnStop;
    private Button mBtnForceAssert;
    private Button mBtnClearLog;
    private CheckBox mChkAutoStart;
    private CheckBox mChkEnableMemoryDump;

    private EditText mLogSizeLimitEdit;

    private TextView mtilteLogSize;

    // UI Dialog
    private final CharSequence[] items = { "SD Mode", "USB Mode" };
    /**
     * Shared by the pause wait and the clear-log progress; whichever was shown last owns the
     * field, and MSGID_STOP_TIMEOUT or onDestroy dismisses it.
     */
    private ProgressDialog waitingStopDialog = null;

    // auto start mode to be saved with the next preference write, -1 if unchanged
    private int mAutoStartModeTemp = -1;

    private int mCurrentMode = Utils.MODE_IDLE; // 0:IDLE, 1:USB, 2:SD, 3:Polling
    /**
     * Auto-start mode as last read from preferences; getMDLoggerInfo treats only SD or USB as
     * checked.
     */
    private int mAutoStartMode = Utils.MODE_SD;
    /**
     * Mode chosen in the radio group; startLogging adopts it as mCurrentMode, and checkAutoStart
     * passes it to MDLoggerJNI.
     */
    private int mSelectedMode = Utils.MODE_SD;
    /**
     * Holds PREF_CURRENT_MODE, PREF_LOG_PAUSED, PREF_AUTO_START and the two PREF_LOG_SIZE_CUST
     * keys, which this activity both writes and reads back.
     */
    private SharedPreferences sharedPrefLogQueryJNI = null;

    private boolean bStarted = false;
    /**
     * Starts true so the screen counts as not running until stored state is read; updateUI enables
     * start, clear-log, auto-start and the size field exactly when this is true.
     */
    private boolean bPaused = true;
    private boolean bCheckAutoStart = false;
    /**
     * Set only at the end of initUI; until then the start, stop and auto-start listeners return at
     * once, so setChecked calls made while building the screen neither write preferences nor call
     * MDLoggerJNI.
     */
    private boolean bUIInit = false;
    /**
     * Set when polling starts, either from the broadcast or from a stored MODE_POLLING; initUI
     * then disables both start and stop.
     */
    private boolean bPolling = false;
    /**
     * Read by initUI and pauseLogging; when true, stop cancels the wait for the SD card instead of
     * pausing a session.
     */
    private boolean bWaitingSD = false;

    private StorageManager storageManagerHandle = null;
    /**
     * Log root directory, read in onCreate from a system property; checkSDcardStorage, clearOldLog
     * and sendToastNotifySpaceForCycle all build their paths from it.
     */
    private String sdPathFromPropert = null;

    /**
     * Shortfall in KB between the required recycle size and free space; makeTostNoifyUser sets it
     * before it starts the thread that reads it.
     */
    private long mNotifySize = 0;
    private int mLimitlogSize = 0; //unit in M Byte.

    /**
     * Selects which size constant makeTostNoifyUser compares against; any value other than
     * LOG_SIZE_MODE0 or LOG_SIZE_MODE1 skips that check.
     */
    private int mPositionMode;

    /**
     * Created as a field initializer while the activity is built on the main thread, so messages
     * sent from worker threads are handled here on the UI thread.
     */
    private Handler mMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSGID_NOTIFY_SD_RECYCLE:
                Toast.makeText(MDLoggerTest.this,
                        "SD card avaliable space is not enough for recycle size.",
                        Toast.LENGTH_LONG).show();
                break;

            case MSGID_STOP_TIMEOUT:
                if (waitingStopDialog != null) {
                    waitingStopDialog.dismiss();
                    waitingStopDialog = null;
                }
                break;

            default:
                break;
            }
        };
    };

    // broadcast receiver for ModemLog service notifications
    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Xlog.d(TAG, "Receive ModemLog Service broadcast: " + intent);
            String ACTION_PAUSE = "com.mediatek.mdlogger.MDLoggerTest_PAUSE";
            String ACTION_RESUME = "com.mediatek.mdlogger.MDLoggerTest_RESUME";
            String ACTION_STOP = "com.mediatek.mdlogger.MDLoggerTest_STOP";
            //polling
            String ACTION_START_POLLING = "com.mediatek.mdlogger.MDLoggerTest_STARTPOLLING";
            String ACTION_STOP_POLLING = "com.mediatek.mdlogger.MDLoggerTest_STOPPOLLING";
            // Only the actions added in registerServiceListener reach this receiver, so the
            // strings here must stay identical to those.
            String action = intent.getAction();
            // Both pause and resume go to updateLoggingStatus, which flips bPaused from its
            // current value rather than from which action arrived.
            if (action.equals(ACTION_PAUSE) || action.equals(ACTION_RESUME)) {
                updateLoggingStatus();
            } else if (action.equals(ACTION_STOP)) {
                Xlog.d(TAG, "Stop logging from service");
                stopLogging();
                //polling
            } else if (action.equals(ACTION_START_POLLING)) {
                // Polling disables every button; this state is not written to preferences here,
                // and getMDLoggerInfo sets the same flags when it reads a stored MODE_POLLING.
                Xlog.d(TAG, "Memory dump is started");
                bPolling = true;
                bStarted = true;
                bPaused = false;
                mCurrentMode = Utils.MODE_POLLING;
                mBtnStart.setEnabled(false);
                mBtnStop.setEnabled(false);
                mBtnForceAssert.setEnabled(false);
                mBtnClearLog.setEnabled(false);
                setLoggingModeText(mCurrentMode, bPaused);
            } else if (action.equals(ACTION_STOP_POLLING)) {
                // finish() leads to onDestroy, which unregisters this receiver and dismisses any
                // open dialog.
                Xlog.d(TAG, "Memory dump is done, finish activity");
                finish();
            }
        }
    };

    private IntentFilter serviceFilter;

    /**
     * Binds every view field; it must run before mapViewListeners and initUI, which dereference
     * them.
     */
    private void findViews() {
        mtilteLogSize = (TextView) findViewById(R.id.tilteSetLogSize);
        mLogSizeLimitEdit = (EditText) findViewById(R.id.log_size_edit);
        mRadGrpMode = (RadioGroup) findViewById(R.id.radGrpMode);
        mRadBtnUSBMode = (RadioButton) findViewById(R.id.radBtnUSBMode);
        mRadBtnSDMode = (RadioButton) findViewById(R.id.radBtnSDMode);
        mBtnStart = (Button) findViewById(R.id.btnStart);
        mBtnStop = (Button) findViewById(R.id.btnStop);
        mChkAutoStart = (CheckBox) findViewById(R.id.chkAutoStart);
        mInfoToShow = (TextView) findViewById(R.id.txtCurrentMode);
        // debug Item
        mBtnForceAssert = (Button) findViewById(R.id.buttonTestPolling);
        mBtnClearLog = (Button) findViewById(R.id.btnClearLog);
        mChkEnableMemoryDump = (CheckBox) findViewById(R.id.chkEnableMemoryDump);
    }

    private void mapViewListeners() {
        // This listener has no bUIInit guard, so check() calls made in initUI also set
        // mSelectedMode to the running mode.
        mRadGrpMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == mRadBtnUSBMode.getId()) {
                    mSelectedMode = Utils.MODE_USB;
                } else if (checkedId == mRadBtnSDMode.getId()) {
                    mSelectedMode = Utils.MODE_SD;
                }
            }
        });

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bUIInit) {
                    // The size field is validated first: a non-number, or a value below
                    // LOG_SIZE_MODE0_SIZE, restores the previous limit, shows the warning and
                    // starts nothing. For example the text abc makes parseInt throw, and
                    // mLimitlogSize keeps its old value.
                    int oldvalue = mLimitlogSize;
                    String value = mLogSizeLimitEdit.getText().toString();
                    String warniningString = getResources().getString(R.string.invalid_log_size) + " (600~" + Integer.MAX_VALUE + ")";
                    try {
                        mLimitlogSize = Integer.parseInt(value);
                        if (mLimitlogSize < Utils.LOG_SIZE_MODE0_SIZE) {//in case of the value was too small
                            mLimitlogSize = oldvalue;
                            new AlertDialog.Builder(MDLoggerTest.this).setTitle(
                                    R.string.warning)
                                    .setMessage(warniningString)
                                    .setPositiveButton("Ok", null).show();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        //set invalid input to be a normal message
                        new AlertDialog.Builder(MDLoggerTest.this).setTitle(
                                R.string.warning)
                                .setMessage(warniningString)
                                .setPositiveButton("Ok", null).show();
                        mLimitlogSize = oldvalue;
                        return;
                    }
                    // Disabled before the call so a second tap cannot start twice; startLogging
                    // and resumeLogging enable it again if the SD check fails.
                    mBtnStart.setEnabled(false);
                    // Queued so the next preference write records the started mode as the
                    // auto-start mode.
                    mAutoStartModeTemp = mSelectedMode;
                    // bStarted separates a first start, which hands the mode to MDLoggerJNI, from
                    // resuming a paused session in the mode it already has.
                    if (!bStarted) {
                        startLogging();
                    } else {
                        resumeLogging();
                    }
                }
            }
        });

        mBtnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bUIInit) {
                    // Stopping also clears auto start in the next preference write.
                    mAutoStartModeTemp = Utils.MODE_IDLE;
                    mBtnStop.setEnabled(false);
                    // true asks for the two-second wait dialog.
                    pauseLogging(true);
                }
            }
        });

        mChkAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bUIInit) {
                    checkAutoStart(isChecked);
                }
            }
        });

        mBtnForceAssert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forceModemAssert();
            }
        });

        mBtnClearLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearOldLog();
            }
        });

    }

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Xlog.i(TAG, "ModemLog activity onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Preferences are loaded before anything else because the size setup, getMDLoggerInfo and
        // every later write depend on them.
        sharedPrefLogQueryJNI = MDLoggerTest.this.getSharedPreferences("PREF_LOG_QUERY_TABLE", Context.MODE_PRIVATE);
        if (sharedPrefLogQueryJNI == null) {
            Xlog.e(TAG, "sharedPrefLogQueryJNI is null ");
        }

        findViews();
        mapViewListeners();

        if (storageManagerHandle == null) {
            storageManagerHandle = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        }
        sdPathFromPropert = SystemProperties.get("debug.log2sd.defaultpath",
                "/mnt/sdcard");
        Xlog.i(TAG, "SD Card from property: " + sdPathFromPropert);

        // The flag stays 0 until initLogCustmizeSize writes it, so the configured default is
        // stored once and later sizes the user saves are kept.
        if (sharedPrefLogQueryJNI.getInt("PREF_LOG_SIZE_CUST_INIT", 0) == 0) {
            mLimitlogSize = initLogCustmizeSize();
            Xlog.i(TAG, "Init Customization Size done:" + mLimitlogSize + "M");
        }

        // The stored value is used over the return of initLogCustmizeSize, so a size the user
        // saved earlier is the one shown.
        mLimitlogSize = sharedPrefLogQueryJNI.getInt("PREF_LOG_SIZE_CUST_SIZE", Utils.LOG_SIZE_MODE1_SIZE);
        Xlog.i(TAG, "Limit log size is " + mLimitlogSize + "M.");
        getMDLoggerInfo();
        // Double check for SD card checking
        if (mCurrentMode == Utils.MODE_SD && !checkSDcardStorage() && !bPaused) {
            Xlog.d(TAG, "Running in SD mode, but SD card is not available, so stop logging from activity");
            // false because the user did not ask to stop here, so no wait dialog appears;
            // pauseLogging still stores the paused state and broadcasts it to the service. The
            // storage check runs before the paused test, so its toast can show even when logging
            // is already paused.
            pauseLogging(false);
        }
        // initUI follows the correction above so the buttons show the paused state.
        initUI();
        setLoggingModeText(mCurrentMode, bPaused);

        // Registered last and unregistered in onDestroy, so broadcasts only reach a fully built
        // screen.
        registerServiceListener();
    }

    @Override
    protected void onDestroy() {
        Xlog.i(TAG, "ModemLog activity onDestroy");

        unregisterReceiver(mServiceReceiver);

        if (waitingStopDialog != null) {
            waitingStopDialog.dismiss();
            waitingStopDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Xlog.i(TAG, "ModemLog activity onResume");

        super.onResume();
        // Runs after onCreate and on every return to the foreground: it re-reads the stored state,
        // then refreshes the controls with updateUI rather than initUI.
        getMDLoggerInfo();
        updateUI();
    }

    /**
     * Maps the stored mode to flags: SD or USB means started with the stored pause flag, polling
     * means started and running, and anything else means stopped. For example a stored MODE_USB
     * with PREF_LOG_PAUSED true gives bStarted true and bPaused true, so the start button resumes.
     */
    private void getMDLoggerInfo() {
        Xlog.i(TAG, "<<<<Get initial MDLogger information>>>>");

        if (sharedPrefLogQueryJNI != null) {
            mCurrentMode = sharedPrefLogQueryJNI.getInt("PREF_CURRENT_MODE", Utils.MODE_IDLE);
            mAutoStartMode = sharedPrefLogQueryJNI.getInt("PREF_AUTO_START", Utils.MODE_IDLE);
        } else {
            Xlog.e(TAG, "Log state sharedPrefLogState is null");
            // When preferences were missing, the stored mode is not read, and the flags below come
            // from the values the fields already hold.
            sharedPrefLogQueryJNI = MDLoggerTest.this.getSharedPreferences("PREF_LOG_QUERY_TABLE", Context.MODE_PRIVATE);
        }
        if (mCurrentMode == Utils.MODE_SD
                || mCurrentMode == Utils.MODE_USB) {
            bStarted = true;
            if (sharedPrefLogQueryJNI != null) {
                bPaused = sharedPrefLogQueryJNI.getBoolean("PREF_LOG_PAUSED", true);
            }
        } else if (mCurrentMode == Utils.MODE_POLLING) {
            bPolling = true;
            bStarted = true;
            bPaused = false;
        } else {
            bStarted = false;
            bPaused = true;
        }
        // Auto start counts as checked only for SD or USB; idle or any other stored value leaves
        // the box unchecked.
        if (mAutoStartMode == Utils.MODE_SD || mAutoStartMode == Utils.MODE_USB) {
            bCheckAutoStart = true;
        } else {
            bCheckAutoStart = false;
        }
        Xlog.i(TAG, "---->Current Mode is " + mCurrentMode);
        Xlog.i(TAG, "---->Running status is: " + (bPaused ? false : true));
        Xlog.i(TAG, "---->Auto start mode is " + mAutoStartMode);
    }

    /**
     * Rules apply in order and each later one overrides the button states before it: running
     * enables stop, polling disables both, waiting for the SD card allows only stop, and an
     * unknown mode disables both.
     */
    private void initUI() {
        Xlog.d(TAG, "Init UI");

        if (bStarted && !bPaused) {
            mBtnStart.setEnabled(false);
            mBtnStop.setEnabled(true);
        } else {
            mBtnStart.setEnabled(true);
            mBtnStop.setEnabled(false);
        }
        if (bPolling) {
            mBtnStart.setEnabled(false);
            mBtnStop.setEnabled(false);
        }
        if (bWaitingSD) {
            mBtnStart.setEnabled(false);
            mBtnStop.setEnabled(true);
        }
        if (mCurrentMode == Utils.MODE_UNKNOWN) {
            mBtnStart.setEnabled(false);
            mBtnStop.setEnabled(false);
        }
        // Locks the radio group to the running mode so the mode cannot be switched while a session
        // exists; check() also updates mSelectedMode through the group listener.
        if (bStarted) {
            if (mCurrentMode == Utils.MODE_SD) {
                mRadBtnUSBMode.setEnabled(false);
                mRadBtnSDMode.setEnabled(true);
                mRadGrpMode.check(mRadBtnSDMode.getId());
            } else if (mCurrentMode == Utils.MODE_USB) {
                mRadBtnUSBMode.setEnabled(true);
                mRadBtnSDMode.setEnabled(false);
                mRadGrpMode.check(mRadBtnUSBMode.getId());
            } else if (mCurrentMode == Utils.MODE_POLLING) {
                mRadBtnUSBMode.setEnabled(true);
                mRadBtnSDMode.setEnabled(true);
                mRadGrpMode.check(mRadBtnSDMode.getId());
            }
        }
        // setChecked fires the auto-start listener only when the state changes, and bUIInit is
        // still false here, so checkAutoStart is not called.
        mChkAutoStart.setChecked(bCheckAutoStart);
        mChkAutoStart.setEnabled(bPaused);
        // Clear-log follows the start button, so old logs cannot be cleared while logging runs.
        mBtnClearLog.setEnabled(mBtnStart.isEnabled());

        // The memory-dump option is hidden and the force-assert button is invisible, though the
        // latter still gets an enabled state.
        mChkEnableMemoryDump.setVisibility(View.GONE);
        mBtnForceAssert.setVisibility(View.INVISIBLE);
        mBtnForceAssert.setEnabled(bPaused ? false : true);
        mLogSizeLimitEdit.setEnabled(bPaused);
        // Shows the current limit in megabytes; the start listener parses this field.
        mLogSizeLimitEdit.setText(Integer.toString(mLimitlogSize));
        String strLogSize = getResources().getString(R.string.set_max_log_size);
        mtilteLogSize.setText(strLogSize);
        // Set last so the listener callbacks triggered by the setup calls above are ignored.
        bUIInit = true;
    }

    /**
     * Writes the configured default and the init flag in one commit and returns the default;
     * onCreate then reads the size back from preferences.
     */
    private int initLogCustmizeSize() {
        int mDefaultSize = getCustSizeFromProperty();

        SharedPreferences.Editor editor = sharedPrefLogQueryJNI.edit();
        editor.putInt("PREF_LOG_SIZE_CUST_INIT", 1);
        editor.putInt("PREF_LOG_SIZE_CUST_SIZE", mDefaultSize);
        if (!editor.commit()) {
            Xlog.e(TAG, "Set init customize size failed.");
        }

        return mDefaultSize;
    }

    /**
     * Reads the modem max-size key from a system properties file. A missing file, a load or close
     * error, a missing key or a non-numeric value all give LOG_SIZE_MODE1_SIZE, and a value below
     * LOG_SIZE_MODE0_SIZE is raised to it.
     */
    private int getCustSizeFromProperty() {
        FileInputStream MyInputStream = null;
        int defaultValue = Utils.LOG_SIZE_MODE1_SIZE;
        Properties myProps = new Properties();

        try {
            MyInputStream = new FileInputStream("/system/etc/mtklog-config.prop");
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

        // getProperty returns null for an absent key; parseInt(null) then throws
        // NumberFormatException and the default is kept.
        String myPropValue = myProps.getProperty("com.mediatek.log.modem.maxsize");

        try {
            MyInputStream.close();
        } catch (IOException e) {
            Xlog.e(TAG, "IOException close " + e.toString());
            return defaultValue;
        }

        try {
            defaultValue = Integer.parseInt(myPropValue);
        } catch (NumberFormatException e) {
            defaultValue = Utils.LOG_SIZE_MODE1_SIZE;
        }

        Xlog.i(TAG, "Custmize value is " + myPropValue + "M.");

        if (defaultValue < Utils.LOG_SIZE_MODE0_SIZE) {
            Xlog.e(TAG, "Min size is 600M, but custmize value is " + defaultValue + "M ");
            defaultValue = Utils.LOG_SIZE_MODE0_SIZE;
        }
        return defaultValue;
    }

    /**
     * Button states come from bPaused alone; unlike initUI it does not look at bPolling,
     * bWaitingSD or the radio buttons.
     */
    public void updateUI() {
        Xlog.d(TAG, "Update UI");

        mBtnStart.setEnabled(bPaused);
        mBtnStop.setEnabled(!bPaused);
        mBtnClearLog.setEnabled(bPaused);
        mChkAutoStart.setEnabled(bPaused);
        // With bUIInit true, a change here fires the auto-start listener. For example, after
        // pauseLogging clears bCheckAutoStart, this uncheck calls checkAutoStart(false), which
        // sets auto start to idle through MDLoggerJNI and writes preferences again.
        mChkAutoStart.setChecked(bCheckAutoStart);
        setLoggingModeText(mCurrentMode, bPaused);
        mBtnForceAssert.setEnabled(bPaused ? false : true);
        mLogSizeLimitEdit.setEnabled(bPaused);
    }

    /**
     * Only a failed SD check aborts the start; it enables start again, because the click handler
     * disabled it.
     */
    private void startLogging() {
        Xlog.i(TAG, "Sart logging from activity");
        if (mSelectedMode == Utils.MODE_SD && !checkSDcardStorage()) {
            Xlog.d(TAG, "Failed to start logging in SD Mode, SD card is full");
            mBtnStart.setEnabled(true);
        } else {
            bStarted = true;
            mCurrentMode = mSelectedMode;
            bPaused = false;

            // Preferences are written before the native start and the service start, so the stored
            // mode and running flag already describe the new session.
            setPrefereceLogQuryForJNI();
            if (mCurrentMode == Utils.MODE_SD) {
                Xlog.d(TAG, "Start logging in SD mode");
                mRadBtnUSBMode.setEnabled(false);
                mRadBtnSDMode.setEnabled(true);
            } else if (mCurrentMode == Utils.MODE_USB) {
                Xlog.d(TAG, "Start logging in USB mode");
                mRadBtnUSBMode.setEnabled(true);
                mRadBtnSDMode.setEnabled(false);
            }
            // Marks auto start as checked so updateUI ticks the box; if the box was unchecked, its
            // listener then sets auto start to mSelectedMode.
            bCheckAutoStart = true;
            updateUI();

            Xlog.d(TAG, "Inform MDLogger to start logging");
            MDLoggerJNI.startMDLogging(mCurrentMode);
            startService();

        }
    }

    /**
     * Ignored unless paused; the current mode is kept, so an SD session needs free space again to
     * resume.
     */
    private void resumeLogging() {
        if (bPaused) {
            Xlog.i(TAG, "Resume logging from activity");
            if (mCurrentMode == Utils.MODE_SD && !checkSDcardStorage()) {
                Xlog.d(TAG, "Failed to resume logging in SD Mode, SD card is full");
                mBtnStart.setEnabled(true);
            } else {
                bCheckAutoStart = true;
                bPaused = false;

                Xlog.d(TAG, "Inform ModemLog Service to resume logging");
                setPrefereceLogQuryForJNI();
                Xlog.d(TAG, "Inform MDLogger to resume logging");

                MDLoggerJNI.resumeMDLogging();
                startService();

                updateUI();
            }
        }
    }

    /**
     * An active session is paused through MDLoggerJNI, stored and announced to the service;
     * otherwise, while waiting for the SD card, that wait is cancelled and the mode becomes idle.
     * If neither case holds, nothing happens.
     */
    private void pauseLogging(boolean bWaiting) {
        if (bStarted && !bPaused) {
            Xlog.d(TAG, "Pause logging from activity");

            Xlog.d(TAG, "Inform MDLogger to pause logging");
            MDLoggerJNI.pauseMDLogging();
            bPaused = true;
            bCheckAutoStart = false;

            setPrefereceLogQuryForJNI();
            Xlog.d(TAG, "Inform ModemLog Service to pause logging");
            informService();

            updateUI();
            // The wait dialog cannot be cancelled; it closes when the worker posts
            // MSGID_STOP_TIMEOUT about two seconds later, or in onDestroy.
            if (bWaiting) {
                Xlog.d(TAG, "Show waiting dialog to pause");
                // Any earlier dialog is dismissed first so the shared field refers to one dialog
                // only.
                if (waitingStopDialog != null) {
                    waitingStopDialog.dismiss();
                }
                waitingStopDialog = new ProgressDialog(this);
                waitingStopDialog.setTitle(this.getString(R.string.StopDialogTitle));
                waitingStopDialog.setMessage(this.getString(R.string.StopDialogContent));
                waitingStopDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waitingStopDialog.setCancelable(false);
                waitingStopDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(2000);
                        } catch (Exception e) {
                            Xlog.e(TAG, "Sleep in pause logging waiting dialog Exception");
                            e.printStackTrace();
                        }
                        mMessageHandler.sendEmptyMessage(MSGID_STOP_TIMEOUT);
                    }
                }.start();
            }
        } else if (bWaitingSD) {
            Xlog.d(TAG, "Stop waiting SD card ready from activity");
            MDLoggerJNI.stopWaitingSD();
            bWaitingSD = false;
            mCurrentMode = Utils.MODE_IDLE;

            setPrefereceLogQuryForJNI();
            updateUI();
        }
    }

    /**
     * Finishes the screen only in SD or USB mode; in idle or polling mode a stop broadcast does
     * nothing here.
     */
    private void stopLogging() {
        if (mCurrentMode == Utils.MODE_SD || mCurrentMode == Utils.MODE_USB) {
            Xlog.d(TAG, "Stop logging");
            finish();
        }
    }

    /**
     * Flips bPaused and ignores which of the two actions arrived; when the mode is not SD or USB,
     * or nothing is started, it only logs a warning.
     */
    private void updateLoggingStatus() {
        Xlog.i(TAG, "Update logging status due to service operation");
        if ((mCurrentMode == Utils.MODE_SD || mCurrentMode == Utils.MODE_USB) && bStarted) {
            if (bPaused) {
                Xlog.d(TAG, "Resume logging from service");
                bCheckAutoStart = true;
                bPaused = false;
            } else {
                Xlog.d(TAG, "Pause logging from service");
                bPaused = true;
            }
            updateUI();
        } else {
            Xlog.w(TAG, "Update Logging Status: Wrong, current mdoe is " + mCurrentMode + "and bStarted is " + bStarted + " and running status is " + (bPaused ? false : true));
        }
    }

    /**
     * These strings must match those compared in mServiceReceiver.onReceive.
     */
    private void registerServiceListener() {
        final String ACTION_PAUSE = "com.mediatek.mdlogger.MDLoggerTest_PAUSE";
        final String ACTION_RESUME = "com.mediatek.mdlogger.MDLoggerTest_RESUME";
        final String ACTION_STOP = "com.mediatek.mdlogger.MDLoggerTest_STOP";
        //polling
        final String ACTION_START_POLLING = "com.mediatek.mdlogger.MDLoggerTest_STARTPOLLING";
        final String ACTION_STOP_POLLING = "com.mediatek.mdlogger.MDLoggerTest_STOPPOLLING";

        serviceFilter = new IntentFilter();
        serviceFilter.addAction(ACTION_PAUSE);
        serviceFilter.addAction(ACTION_RESUME);
        serviceFilter.addAction(ACTION_STOP);
        serviceFilter.addAction(ACTION_START_POLLING);
        serviceFilter.addAction(ACTION_STOP_POLLING);
        registerReceiver(mServiceReceiver, serviceFilter);
        Xlog.i(TAG, "Register ModemLog Service listener");
    }

    /**
     * Targets this package explicitly and passes the FROM_ACTIVITY marker, the mode and the paused
     * flag as extras.
     */
    private void startService() {
        Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerService");
        intent.setPackage(getPackageName());
        intent.putExtra("ActivityStartService", Utils.FROM_ACTIVITY);
        intent.putExtra("LoggingMode", mCurrentMode);
        intent.putExtra("RunStatus", bPaused);
        getBaseContext().startService(intent);
        Xlog.d(TAG, "Start ModemLog service: " + intent);
    }

    /**
     * Sends only the paused flag, as a broadcast with the same action string the service is
     * started with and with no package set.
     */
    private void informService() {
        Intent intent = new Intent("com.mediatek.mdlogger.MDLoggerService");
        intent.putExtra("RunStatus", bPaused);
        sendBroadcast(intent);
        Xlog.d(TAG, "Inform Service: " + intent);
    }

    /**
     * Applies the choice at once through MDLoggerJNI, using the selected mode, and queues it in
     * mAutoStartModeTemp so the preference write below stores it too.
     */
    private void checkAutoStart(boolean bChecked) {
        if (bChecked) {
            Xlog.d(TAG, "Check auto start");
            MDLoggerJNI.setAutoStartMDLoggingMode(mSelectedMode);
            mAutoStartModeTemp = mSelectedMode;
            bCheckAutoStart = true;
        } else {
            Xlog.d(TAG, "Uncheck auto start");
            MDLoggerJNI.setAutoStartMDLoggingMode(Utils.MODE_IDLE);
            mAutoStartModeTemp = Utils.MODE_IDLE;
            bCheckAutoStart = false;
        }
        setPrefereceLogQuryForJNI();
    }

    /**
     * Asks for confirmation before calling MDLoggerJNI.testPollingMode; cancel does nothing.
     */
    private void forceModemAssert() {
        Xlog.d(TAG, "Show force modem assert dialog");

        Dialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.title_confirm)
        .setMessage(R.string.dlg_tip_force_assert)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MDLoggerJNI.testPollingMode();
            }
        })

        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        })
        .create();
        dialog.show();
    }

    private void clearOldLog() {
        Xlog.d(TAG, "Clear old logs in SD card");

        Dialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.title_confirm)
        .setMessage(R.string.message_deletelog)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // Only an existing mdlog folder is cleared; deletion runs on a worker thread behind a
            // progress dialog that cannot be cancelled, and MSGID_STOP_TIMEOUT closes that dialog
            // when deletion ends.
            public void onClick(DialogInterface dialog, int whichButton) {
                final String filePath = sdPathFromPropert + File.separator
                + "mtklog/mdlog/";
                Xlog.d(TAG, "Clear log path:" + filePath);
                final File sdRoot = new File(filePath);
                if (sdRoot.exists()) {
                    waitingStopDialog = ProgressDialog.show(
                            MDLoggerTest.this,
                            getString(R.string.clear_dlg_title),
                            getString(R.string.clear_dlg_content), true,
                            false);
                    new Thread() {
                        @Override
                        public void run() {
                            clearLogs(sdRoot);
                            mMessageHandler.sendEmptyMessage(MSGID_STOP_TIMEOUT);
                        }
                    }.start();
                }
            }
        })

        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        })
        .create();
        dialog.show();
    }

    /**
     * Deletes every file except catcher_filter.bin, matched ignoring case, and recurses into each
     * subfolder, deleting it after emptying it; a folder that still holds a kept filter file
     * stays, because File.delete fails on a non-empty directory. Returns false only when dir is
     * not a directory.
     */
    private boolean clearLogs(File dir) {
        if (!dir.isDirectory()) {
            return false;
        }

        File[] entries = dir.listFiles();

        for (File f : entries) {
            Xlog.d(TAG, "Clear file: " + f.getAbsolutePath());
            if (f.isFile() && !f.getName().equalsIgnoreCase("catcher_filter.bin")) {
                f.delete();
            } else if (f.isDirectory()) {
                clearLogs(f);
                f.delete();
            }
        }
        return true;
    }

    /**
     * Returns true only when the volume is mounted or the path does not contain sdcard, the stat
     * succeeds and free space reaches RESERVED_SIZE; any exception is caught and gives false.
     */
    private boolean checkSDcardStorage() {
        Xlog.d(TAG, "Check the sd card storage and status");

        boolean flag = false;
        try {
            //check SD card availability
            if ("mounted".equals(storageManagerHandle.getVolumeState(sdPathFromPropert))
                    || !sdPathFromPropert.toLowerCase().contains("sdcard")) {
                File sdcard = new File(sdPathFromPropert);
                StatFs fileStat = new StatFs(sdcard.getPath());

                int availableBlocks = fileStat.getAvailableBlocks();
                // Sizes are in KB: for example 500000 free blocks of 4096 bytes give 500000 * 4 =
                // 2000000 K.
                int blockSize = fileStat.getBlockSize() / 1024;
                long availableSize = availableBlocks * blockSize;
                Xlog.d(TAG, "Path: " + sdPathFromPropert + ". Available blocks is " + availableBlocks
                        + " and block size is " + blockSize + ", and total available "
                        + availableSize + "K");
                // less than 2M available, the card is close to full
                if (availableSize < Utils.RESERVED_SIZE) {
                    Toast.makeText(this, R.string.SDCloseToFull, Toast.LENGTH_SHORT).show();
                } else {
                    Xlog.d(TAG, "checkSDcardStorage: the available size is bigger than 2048");
                    // Passing the check also starts the background recycle-space check.
                    makeTostNoifyUser(availableSize);
                    flag = true;
                }
            } else {
                Xlog.d(TAG, "Can't find SD card");
                Toast.makeText(this, R.string.SDNotAvailable, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Xlog.e(TAG, "Check SDcard Storage Exception");
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Converts the required size from MB to KB by multiplying by 1024. For example with mSize 600
     * the target is 614400 K; with 500000 K free, mNotifySize becomes 114400 and a worker thread
     * checks whether existing logs could cover that.
     */
    private void makeTostNoifyUser(long avilabeSize) {
        int mSize;
        if (mPositionMode == Utils.LOG_SIZE_MODE0) {
            mSize = Utils.LOG_SIZE_MODE0_SIZE;
        } else if (mPositionMode == Utils.LOG_SIZE_MODE1) {
            mSize = Utils.LOG_SIZE_MODE1_SIZE;
        } else {
            return;
        }

        if (avilabeSize < (mSize * 1024)) {
            mNotifySize = mSize * 1024 - avilabeSize;
            Thread checkAvilableThread = new Thread(new Runnable() {
                public void run() {
                    sendToastNotifySpaceForCycle();
                }
            });
            checkAvilableThread.start();
        }
    }

    /**
     * Red for idle or unknown modes, orange with a paused suffix for a paused SD or USB session,
     * green for a running session or polling.
     */
    private void setLoggingModeText(int mode, boolean bPaused) {
        int color;
        String strText;
        switch (mode) {
        case Utils.MODE_IDLE:
            strText = getResources().getString(R.string.txt_current_mode_IDLE);
            color = Color.RED;
            break;
        case Utils.MODE_USB:
            strText = getResources().getString(R.string.txt_current_mode_USB);
            if (bPaused) {
                strText += getResources().getString(R.string.txt_paused);
                color = Color.rgb(255, 127, 0);
            } else {
                color = Color.GREEN;
            }
            break;
        case Utils.MODE_SD:
            strText = getResources().getString(R.string.txt_current_mode_SD);
            if (bPaused) {
                strText += getResources().getString(R.string.txt_paused);
                color = Color.rgb(255, 127, 0);
            } else {
                color = Color.GREEN;
            }
            break;
        case Utils.MODE_POLLING:
            strText = getResources().getString(R.string.txt_current_mode_Polling);
            color = Color.GREEN;
            break;
        default:
            strText = getResources().getString(R.string.txt_current_mode_UNKNOWN);
            color = Color.RED;
            break;
        }
        mInfoToShow.setText(strText);
        mInfoToShow.setTextColor(color);
    }

    //call it after set mCurrentMode, bPaused
    private void setPrefereceLogQuryForJNI() {
        if (sharedPrefLogQueryJNI == null) {
            sharedPrefLogQueryJNI = MDLoggerTest.this.getSharedPreferences("PREF_LOG_QUERY_TABLE", Context.MODE_PRIVATE);
        }
        if (sharedPrefLogQueryJNI != null) {
            SharedPreferences.Editor editor = sharedPrefLogQueryJNI.edit();
            editor.putInt("PREF_CURRENT_MODE", mCurrentMode);
            editor.putBoolean("PREF_LOG_PAUSED", bPaused);
            editor.putInt("PREF_LOG_SIZE_CUST_SIZE", mLimitlogSize);
            // The auto-start mode is written only when one was queued, and the queue then resets
            // to -1 so the same value is not written again.
            if (mAutoStartModeTemp != -1) {
                editor.putInt("PREF_AUTO_START", mAutoStartModeTemp);
                mAutoStartModeTemp = -1;
            }

            // commit() writes synchronously on the calling thread and reports whether it
            // succeeded.
            if (editor.commit()) {
                Xlog.d(TAG, "Set sharedPrefLogQueryJNI is ");
            } else {
                Xlog.e(TAG, "Set sharedPrefLogQueryJNI failed. ");
            }
        } else {
            Xlog.e(TAG, "sharedPrefLogQueryJNI is null ");
        }
    }

    /**
     * Walks the tree breadth-first with the list as a queue, summing length() of the start entry
     * and every entry below it, directories included. For example a folder with one 10-byte file
     * and one subfolder holding a 5-byte file sums the folder's own length, 10, the subfolder's
     * length and 5.
     */
    private long getFileSize(File file) {
        long size = file.length();
        ArrayList<File> folderArrayList = new ArrayList<File>();

        if (file.isDirectory()) {
            folderArrayList.add(file);
            while (!folderArrayList.isEmpty()) {
                file = folderArrayList.get(0);
                final File[] tempFileArray = file.listFiles();
                if (null != tempFileArray) {
                    for (File temp : tempFileArray) {
                        if (temp.isDirectory()) {
                            folderArrayList.add(temp);
                        }
                        size += temp.length();
                    }

                }
                folderArrayList.remove(0);
            }
        }
        return size;
    }

    /**
     * Compares the mdlog folder size, converted to KB, with the shortfall; if existing logs are
     * smaller, recycling them cannot free enough room, so the toast is posted to the main thread.
     */
    private void sendToastNotifySpaceForCycle() {
        if (null != sdPathFromPropert) {
            final String pathString = sdPathFromPropert + "/mtklog/mdlog/";
            final File root = new File(pathString);
            long mSzie = calculateFolderSize(root) / 1024;
            if (mSzie < mNotifySize) {
                mMessageHandler.sendEmptyMessage(MSGID_NOTIFY_SD_RECYCLE);
            }
        }
    }

    /**
     * Adds the root's own length to getFileSize of each direct child; when listing fails, only the
     * root counts.
     */
    private long calculateFolderSize(File root) {
        long size = root.length();
        if (root.isDirectory()) {
            final File[] listFiles = root.listFiles();
            if (null != listFiles) {
                for (File f : listFiles) {
                    size += getFileSize(f);
                }
            }
        }
        return size;
    }
}
