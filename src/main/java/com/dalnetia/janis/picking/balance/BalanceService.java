/*
 * Polls JanisService once a second for the last scanned code and weight, and rebroadcasts them
 * inside the app through LocalBroadcastManager. A code goes out in an intent whose action and
 * extra key are both CURRENT_CODE. A parsed weight is stored in currentWeight and sent the same
 * way under CURRENT_WEIGHT. Failures are ignored, so the next tick just tries again.
 */
package com.dalnetia.janis.picking.balance;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnetia.janis.picking.interfaces.ApiCallback;
import com.dalnetia.janis.picking.service.JanisService;

import java.util.Timer;
import java.util.TimerTask;

public class BalanceService extends Service {

    public static final String CURRENT_CODE = "CURRENT_CODE";
    public static final String CURRENT_WEIGHT = "CURRENT_WEIGHT";

    Timer timerAsync;
    TimerTask timerTaskAsync;
    Double currentWeight = 0.0;

    public BalanceService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling any earlier timer keeps repeated start commands from stacking several polling
        // loops.
        if (timerAsync != null) timerAsync.cancel();
        timerAsync = new Timer();
        timerTaskAsync = new TimerTask() {
            @Override
            public void run() {
                getValueFromBalance();
            }
        };
        // The first run is immediate, then every 1000 ms on the Timer's own background thread;
        // START_STICKY asks the system to recreate the service if it is killed.
        timerAsync.schedule(timerTaskAsync, 0, 1000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        timerTaskAsync.cancel();
        timerAsync.cancel();
    }

    private void getValueFromBalance(){
        JanisService.getInstance().getLastScannedCode(new ApiCallback<String>() {
            @Override
            public void onResponse(String data) {
                if(data == null) return;
                Intent i = new Intent(BalanceService.CURRENT_CODE);
                i.putExtra(BalanceService.CURRENT_CODE, data);
                LocalBroadcastManager.getInstance(BalanceService.this).sendBroadcast(i);
            }

            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
        JanisService.getInstance().getLastScannedWeight(new ApiCallback<String>() {
            @Override
            public void onResponse(String data) {
                // A null or unparseable reading leaves the previous currentWeight in place and
                // sends nothing.
                if (data == null) return;
                try {
                    currentWeight = Double.parseDouble(data);
                } catch (NumberFormatException e) {
                    return;
                }
                onWeightChanged();
            }

            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    /**
     * Broadcasts on every successfully parsed reading, even when the value equals the last one.
     */
    private void onWeightChanged(){
        Intent intent = new Intent(CURRENT_WEIGHT);
        intent.putExtra(CURRENT_WEIGHT, currentWeight);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
