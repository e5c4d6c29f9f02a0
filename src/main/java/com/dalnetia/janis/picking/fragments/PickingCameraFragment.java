/*
 * Adds to BasePickingCameraFragment an alternative barcode scanner built on the CodeScanner
 * library. The library is chosen when the active client enables it or the device model is one of
 * three listed models; otherwise the base scanner is kept and codeScanner stays null. The null
 * checks in the lifecycle and scanning methods therefore send the base-scanner path to the parent
 * class. Decoded codes are posted to the UI thread and passed to onBarcodeResult.
 */
package com.dalnetia.janis.picking.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public abstract class PickingCameraFragment extends BasePickingCameraFragment {

    private CodeScanner codeScanner;

    @Override
    public void onResume() {
        // Restarts the camera preview on each resume, and pause and destroy release it, so the
        // camera is free while the fragment is not visible.
        if (codeScanner != null)
            codeScanner.startPreview();

        super.onResume();
    }

    @Override
    public void onPause() {
        if (codeScanner != null)
            codeScanner.releaseResources();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (codeScanner != null)
            codeScanner.releaseResources();

        super.onDestroy();
    }

    @Override
    protected void initializeScanner() {
        Client client = Utils.getActiveClient(getActivity());

        // The library is used if the client enables it or Build.MODEL exactly matches one of the
        // three model strings; a null client only skips the first test.
        if ((client != null && (Boolean)client.call("isCodeScannerLibraryEnabled"))
                || (Build.MODEL.equals("SM-A2070") || Build.MODEL.equals("SM-A207F") || Build.MODEL.equals("SM-A207M"))) {
            initializeCodeScanner();
        } else {
            super.initializeScanner();
        }
    }

    @Override
    protected void startScanning() {
        // Without a CodeScanner, or once the activity is gone, scanning falls back to the base
        // class.
        if (getActivity() != null && codeScanner != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                codeScanner.startPreview();
            } else {
                // Without camera permission, the permission request uses the inherited request
                // code rather than starting the preview.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
            }
        } else {
            super.startScanning();
        }
    }

    private void initializeCodeScanner() {
        if (getActivity() == null)
            return;

        CodeScannerView scannerView = new CodeScannerView(getActivity());
        codeScanner = new CodeScanner(getActivity(), scannerView);

        // When not decoding single codes, the scanner keeps decoding after each result; otherwise
        // the library's default mode is kept.
        if (!decodeSingle())
            codeScanner.setScanMode(ScanMode.CONTINUOUS);

        codeScanner.setDecodeCallback(decodeCallback);
        // The library view is placed inside the inherited scannerView container.
        this.scannerView.addView(scannerView);
    }

    private final DecodeCallback decodeCallback = new DecodeCallback() {
        @Override
        public void onDecoded(@NonNull final Result result) {
            // The result is handed over on the UI thread via runOnUiThread, and only while the
            // fragment still has an activity.
            final String code = result.getText();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code != null) {
                            // UPC-A codes get a leading zero to form the 13-digit EAN-13 form, so
                            // 036000291452 becomes 0036000291452.
                            if (result.getBarcodeFormat() == BarcodeFormat.UPC_A) {
                                onBarcodeResult("0" + code);
                            } else {
                                onBarcodeResult(code);
                            }
                        }
                    }
                });
            }
        }
    };
}
