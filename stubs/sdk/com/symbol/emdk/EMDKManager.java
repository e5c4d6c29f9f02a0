/*
 * Plain stand-in for the Zebra EMDK SDK (com.symbol.emdk), not the vendor's code: only the
 * members this app calls. It behaves as a device whose scanner never reads anything by itself;
 * a run hands it a scan through Scanner.feedScan.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private BarcodeManager barcodeManager = new BarcodeManager();

    private EMDKManager() {
    }

    /**
     * Answers at once with SUCCESS and hands the manager to the listener later, on the main
     * thread, as the SDK does once its service is bound.
     */
    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(new EMDKManager());
            }
        });
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    /**
     * Only the barcode feature exists here; after release nothing is handed out.
     */
    public Object getInstance(FEATURE_TYPE featureType) {
        return featureType == FEATURE_TYPE.BARCODE ? barcodeManager : null;
    }

    public void release() {
        barcodeManager = null;
    }
}
