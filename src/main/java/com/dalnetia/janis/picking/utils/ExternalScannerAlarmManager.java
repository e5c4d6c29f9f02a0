/*
 * Polls an external scanner service on a repeating alarm and forwards new readings to an
 * ExternalScannerReceiver. setAlarm stores the receiver in the broadcast intent and schedules this
 * class to be broadcast about every second. Each onReceive starts a thread that issues the
 * last-code and last-weight requests through JanisService, and each Callback sends a non-empty
 * result to the receiver under its tag. cancelAlarm stops the polling by cancelling a
 * PendingIntent that matches the one setAlarm created.
 */
package com.dalnetia.janis.picking.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.dalnetia.janis.picking.interfaces.ApiCallback;
import com.dalnetia.janis.picking.service.JanisService;

@Deprecated
public class ExternalScannerAlarmManager extends BroadcastReceiver {
    private static final long ALARM_INTERVAL = 1000;
    private static final String RECEIVER_TAG = "rt";

    /**
     * One instance per request, carrying the bundle key to use, so code and weight arrive as
     * separate results on the same receiver.
     */
    private static class Callback implements ApiCallback<String> {
        private ResultReceiver receiver;
        private String methodName;
        private String tag;

        Callback(ResultReceiver receiver, String methodName, String tag) {
            this.receiver = receiver;
            this.methodName = methodName;
            this.tag = tag;
        }

        @Override
        public void onResponse(String data) {
            // Data that Utils.isEmpty rejects never reaches the receiver, so only actual readings
            // are forwarded.
            if (Utils.isEmpty(data)) {
                logMessage(methodName + " empty data.");
                return;
            }

            logMessage(methodName + " data received: " + data);

            Bundle bundle = new Bundle();
            bundle.putString(tag, data);
            receiver.send(Activity.RESULT_OK, bundle);
        }

        @Override
        public void onFailure(String message) {
        }

        @Override
        public void onFailure(Throwable t) {
            logMessage(methodName + " failed.\n" + t.getMessage());
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Both requests are enqueued asynchronously, so this thread only starts them; results
        // arrive later through the Callback instances.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultReceiver receiver = intent.getParcelableExtra(RECEIVER_TAG);
                JanisService.getInstance().getLastScannedCode(new Callback(receiver, "getLastScannedCode", ExternalScannerReceiver.SCANNED_CODE_TAG));
                JanisService.getInstance().getLastScannedWeight(new Callback(receiver, "getLastScannedWeight", ExternalScannerReceiver.SCANNED_WEIGHT_TAG));
            }
        }).start();
    }

    public static void setAlarm(Context context, ExternalScannerReceiver receiver) {
        logMessage("*** Setting alarm ***");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ExternalScannerAlarmManager.class);
        // The receiver is parcelled into the intent; onReceive reads it back under the same key.
        intent.putExtra(RECEIVER_TAG, receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Inexact repeating alarms let the system shift delivery, so the 1000 ms interval is a
        // target, not a guarantee.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ExternalScannerAlarmManager.ALARM_INTERVAL,
                ExternalScannerAlarmManager.ALARM_INTERVAL,
                pendingIntent
        );
    }

    public static void cancelAlarm(Context context) {
        logMessage("*** Canceling alarm ***");
        Intent intent = new Intent(context, ExternalScannerAlarmManager.class);
        // Matches setAlarm's PendingIntent because the request code 0 and target class are the
        // same; extras are not part of the match.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        }
    }

    private static void logMessage(String message) {
    }
}
