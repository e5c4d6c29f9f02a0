/*
 * Runs an EMDK barcode scanner and passes each scanned code to the inherited listener. The
 * constructor requests the EMDK manager, which answers later through onOpened. Only then does
 * claimScanner get the default scanner, register this object for status and data, enable it with
 * the hard trigger and start a read. onStatus starts a new read whenever none is pending, so
 * scanning goes on after each scan. onData hands results to a background task that reports them on
 * the main thread, and releaseEmdkManager cancels that task, frees the manager and clears the
 * shared ScannerWrapper instance.
 */
package com.dalnetia.janis.picking.scanner;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.ProductUtils;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;

class EmdkScannerWrapper extends ScannerWrapper implements EMDKManager.EMDKListener, Scanner.StatusListener, Scanner.DataListener {

    private static final String TAG = "EMDK_SCANNER";

    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;

    private AsyncDataUpdate asyncDataUpdate;

    EmdkScannerWrapper(Context context) {
        EMDKResults results = EMDKManager.getEMDKManager(context, this);
        // A failed request only shows a toast; the object is still built, with no manager.
        if(results.statusCode != EMDKResults.STATUS_CODE.SUCCESS){
            Toast.makeText(context, "EMDKManager Request Failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void removeListener() {
        super.removeListener();
        // Removing the listener also releases the EMDK manager, which clears
        // ScannerWrapper.instance when a manager was held.
        releaseEmdkManager();
    }

    @Override
    protected void claimScanner() {
        try {
            initializeScanner();

        } catch (ScannerException e) {

            e.printStackTrace();
            Toast.makeText(context, R.string.scanner_listener_is_null, Toast.LENGTH_LONG).show();
            Log.d(TAG, "scanner null in setListener()");
        }
    }

    @Override
    protected void releaseScanner() {
        if (scanner != null) {
            try {
                // Reads are cancelled and the scanner is disabled before the listeners are
                // removed. If any step throws, the remaining steps are skipped and scanner stays
                // non-null, so the next claimScanner takes the re-enable branch of
                // initializeScanner.
                scanner.cancelRead();
                scanner.disable();
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
                scanner = null;
                Log.d(TAG, "scanner null");
            } catch (ScannerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        this.emdkManager = emdkManager;
        this.barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        // Claiming here is what starts scanning, since an earlier claimScanner call returns at
        // once while barcodeManager is still null.
        claimScanner();
    }

    @Override
    public void onClosed() {
        releaseEmdkManager();
    }

    @Override
    public void onStatus(StatusData statusData) {
        try {
            if (scanner != null) {
                // A read is started only when none is pending, so an active read is not restarted.
                if (!scanner.isReadPending()) {
                    scanner.read();
                }
            }
        } catch (ScannerException e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        // Each scan replaces the stored task, so releaseEmdkManager can cancel only the most
        // recent one. The listener is captured now, so a listener set later does not receive this
        // scan.
        asyncDataUpdate = new AsyncDataUpdate(listener);
        asyncDataUpdate.execute(scanDataCollection);
    }

    private void releaseEmdkManager() {
        if (asyncDataUpdate != null) {
            asyncDataUpdate.cancel(true);
        }
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
            // Clearing the shared instance makes the next lookup build a new wrapper; this happens
            // only when a manager was held.
            ScannerWrapper.instance = null;
            Log.d(TAG, "released");
        }
        if(barcodeManager != null){
            barcodeManager = null;
        }
    }

    private void initializeScanner() throws ScannerException {

        if (barcodeManager == null) return;

        if (scanner == null) {

            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);

            if (scanner != null) {
                scanner.addDataListener(this);
                scanner.addStatusListener(this);
                scanner.triggerType = Scanner.TriggerType.HARD;
                scanner.enable();

                if (!scanner.isReadPending()) {
                    scanner.read();
                }

                Log.d(TAG, "scanner initialized");
            }

            else {
                Toast.makeText(context, context.getString(R.string.scanner_failed_initializate), Toast.LENGTH_LONG).show();
                Log.d(TAG, "scanner still null");
                releaseEmdkManager();
            }
        }
        else {
            scanner.enable();
            if (!scanner.isReadPending()) {
                scanner.read();
            }

            Log.d(TAG, "scanning again");
        }
    }

    //----------------------------------------------------------------------------------------------

    private static class AsyncDataUpdate extends AsyncTask<ScanDataCollection, Void, String> {

        private Listener listener;

        AsyncDataUpdate(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(ScanDataCollection... params) {
            String code = "";
            ScanDataCollection scanDataCollection = params[0];

            if (scanDataCollection != null && scanDataCollection.getResult() == ScannerResults.SUCCESS) {
                ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();

                // When a collection holds several items, only the last item's data is kept; a null
                // or failed collection gives "".
                for (ScanDataCollection.ScanData data : scanData) {
                    code = data.getData();
                }

                if (ProductUtils.isEAN13InterpretedAsUPCA(scanDataCollection, code)) {
                    // A leading zero is restored when ProductUtils reports an EAN-13 read as
                    // UPC-A, turning the 12-digit result into 13 digits.
                    code = "0" + code;
                }
            }

            return code;
        }

        @Override
        protected void onPostExecute(String code) {
            // A cancelled task or a missing listener drops the code without notice.
            if (!isCancelled() && listener != null) {
                listener.codeScanned(code);
                Log.d(TAG, "something scanned");
            }
        }
    }
}
