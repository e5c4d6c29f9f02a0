/*
 * Scans barcodes with either the CodeScanner library or the scanner of BaseScannerFragment.
 * initializeScanner picks CodeScanner when the active client enables it or the device model is one
 * of three listed, and otherwise defers to the base class. Once codeScanner exists, resume starts
 * its preview and pause and destroy release its resources. Each decoded code is posted to the UI
 * thread and passed to listener.onCodeScanned.
 */
package com.dalnetia.janis.picking.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.zxing.Result;

public class ScannerFragment extends BaseScannerFragment implements View.OnClickListener {

    /**
     * Stays null when the base scanner is used; the null checks below route those cases to the
     * base behaviour.
     */
    private CodeScanner codeScanner;

    @Override
    public void onPause() {
        if (codeScanner != null) codeScanner.releaseResources();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (codeScanner != null) startScanning();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (codeScanner != null) codeScanner.releaseResources();
        super.onDestroy();
    }

    @Override
    protected void initializeScanner() {
        Client client = Utils.getActiveClient(getActivity());
        // The three listed models use CodeScanner whatever the client setting, and also when there
        // is no active client.
        if( (client != null && (Boolean) client.call("isCodeScannerLibraryEnabled")) ||
                Build.MODEL.equals("SM-A2070") || Build.MODEL.equals("SM-A207F") || Build.MODEL.equals("SM-A207M") ){
            initializeCodeScanner();
        } else {
            super.initializeScanner();
        }
    }

    @Override
    protected void startScanning() {
        // Without an activity or a CodeScanner, scanning is left to the base class.
        if(getActivity() == null || codeScanner == null ){
            super.startScanning();
            return;
        }

        // Without camera permission the preview is not started in this call; only the permission
        // request is made, with CAMERA_REQUEST_CODE.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            codeScanner.startPreview();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST_CODE);
        }
    }

    private void initializeCodeScanner() {
        if(getActivity() == null) return;
        final CodeScannerView codeScannerView = new CodeScannerView(getActivity());
        codeScanner = new CodeScanner(getActivity(), codeScannerView);
        // decodeSingle comes from the base class; when it is false, the scanner keeps decoding
        // instead of stopping after one code.
        if( !decodeSingle )
            codeScanner.setScanMode(ScanMode.CONTINUOUS);
        codeScanner.setDecodeCallback(decodeCallback);
        // The scanner view is created in code and placed in the base class's scannerFrameLayout,
        // which must exist by now.
        scannerFrameLayout.addView(codeScannerView);
    }

    /**
     * The result is posted with runOnUiThread so the listener runs on the main thread; if the
     * fragment has no activity by then, the code is dropped.
     */
    private final DecodeCallback decodeCallback = new DecodeCallback() {
        @Override
        public void onDecoded(@NonNull final Result result) {
            final String code = result.getText();
            if( getActivity() != null ){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( code != null )
                            listener.onCodeScanned(code);
                    }
                });
            }
        }
    };
}
