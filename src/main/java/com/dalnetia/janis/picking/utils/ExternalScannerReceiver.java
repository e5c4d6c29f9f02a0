/*
 * Turns results sent by ExternalScannerAlarmManager into listener calls for scanned codes and
 * weights.
 */
package com.dalnetia.janis.picking.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@Deprecated
public class ExternalScannerReceiver extends ResultReceiver {
    static final String SCANNED_CODE_TAG = "code";
    static final String SCANNED_WEIGHT_TAG = "weight";

    private ExternalScannerListener externalScannerListener;

    public interface ExternalScannerListener {
        void onCodeScanned(String code);

        void onWeightScanned(String weight);
    }

    public ExternalScannerReceiver() {
        // The Handler binds to the constructing thread's Looper, so results are delivered there,
        // and that thread must have a Looper.
        super(new Handler());
    }

    public void setExternalScannerListener(ExternalScannerListener externalScannerListener) {
        this.externalScannerListener = externalScannerListener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (null == externalScannerListener || resultCode != Activity.RESULT_OK) {
            return;
        }

        // Each bundle is checked for both keys independently; the alarm callbacks put one key per
        // bundle, so normally one listener method fires per result.
        if (resultData.containsKey(SCANNED_CODE_TAG)) {
            String code = resultData.getString(SCANNED_CODE_TAG);
            externalScannerListener.onCodeScanned(code);
        }

        if (resultData.containsKey(SCANNED_WEIGHT_TAG)) {
            String weight = resultData.getString(SCANNED_WEIGHT_TAG);
            externalScannerListener.onWeightScanned(weight);
        }
    }
}
