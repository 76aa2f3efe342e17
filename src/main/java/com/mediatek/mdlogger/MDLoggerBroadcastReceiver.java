/*
 * Starts MDLoggerService in this app's own package in response to four broadcast actions. The
 * start intent carries an "ActivityStartService" extra that tells the service where the start came
 * from. On boot, the paused flag and current mode read through MDLoggerJNI choose between
 * FROM_UPATE_PREF and FROM_MDLOGGER. Auto-start completion starts the service only in SD mode, and
 * the common UI action needs matching From, To and Command extras. The auto-test action starts it
 * unconditionally; any other action is only logged.
 */
package com.mediatek.mdlogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mediatek.xlog.Xlog;

/**
 * Modem Logger Broadcast Receiver
 */
public class MDLoggerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ModemLog_Broadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        Xlog.i(TAG, "Enter ModemLog BroadcastReceiver onReceive " + intent);
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Xlog.i(TAG, "Complete to boot up");
            boolean bPaused = MDLoggerJNI.isMDLoggingPaused();
            int mode = MDLoggerJNI.getCurrentMDLoggingMode();
            // A paused logger whose mode is none of SD, USB or polling is tagged FROM_UPATE_PREF;
            // paused in SD, USB or polling mode, or not paused at all, falls to FROM_MDLOGGER.
            if (bPaused && (mode != Utils.MODE_SD)
                    && (mode != Utils.MODE_USB)
                    && (mode != Utils.MODE_POLLING)) {
                Xlog.d(TAG, "Start service to update JNI");
                Intent it = new Intent("com.mediatek.mdlogger.MDLoggerService");
                // Pinning the implicit service intent to this package means only this app's
                // service can match it.
                it.setPackage(context.getPackageName());
                it.putExtra("ActivityStartService",
                        Utils.FROM_UPATE_PREF);
                context.startService(it);
            } else {
                Xlog.d(TAG, "Start service from MDLogger");
                Intent it = new Intent("com.mediatek.mdlogger.MDLoggerService");
                it.setPackage(context.getPackageName());
                it.putExtra("ActivityStartService",
                        Utils.FROM_MDLOGGER);
                context.startService(it);
            }
        } else if (action.equals("com.mediatek.mdlogger.AUTOSTART_COMPLETE") ) {
            Xlog.d(TAG, "MDLogger auto start");
            int mode = MDLoggerJNI.getCurrentMDLoggingMode();
            // Only SD mode starts the service here; any other mode leaves it unstarted.
            if (mode == Utils.MODE_SD) {
                Xlog.d(TAG, "Start service");
                Intent it = new Intent("com.mediatek.mdlogger.MDLoggerService");
                it.setPackage(context.getPackageName());
                it.putExtra("ActivityStartService",
                        Utils.FROM_MDLOGGER);
                context.startService(it);
            }
        } else if (action.equals("com.mediatek.syslogger.action")) {
            Xlog.d(TAG, "Common UI Action");
            String from = intent.getStringExtra("From");
            String to = intent.getStringExtra("To");
            String command = intent.getStringExtra("Command");
            // A missing extra returns early, so the exit log line at the end is skipped for this
            // case only.
            if (from == null || to == null || command == null) {
                Xlog.e(TAG, "Null string from Common UI");
                return;
            } else if (from.equals("CommonUI") && to.equals("ModemLog") && command.equals("Start")) {
                Xlog.d(TAG, "Start service from Common UI");
                Intent it = new Intent("com.mediatek.mdlogger.MDLoggerService");
                it.setPackage(context.getPackageName());
                it.putExtra("ActivityStartService",
                        Utils.FROM_COMMONUI);
                context.startService(it);
            }
        } else if (action.equals("com.mediatek.mdlogger.AUTO_TEST_START_MDLOGGER")) {
            Xlog.d(TAG, "Auto Test intent start MDLogger service");
            Intent it = new Intent("com.mediatek.mdlogger.MDLoggerService");
            it.setPackage(context.getPackageName());
            it.putExtra("ActivityStartService",
                    Utils.FROM_AUTOTEST);
            context.startService(it);
        }
        Xlog.i(TAG, "ModemLog BroadcastReceiver onReceive exit.");
    }
}
