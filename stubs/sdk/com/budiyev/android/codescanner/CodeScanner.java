/*
 * Plain stand-in for the budiyev code-scanner library (com.budiyev.android.codescanner), not the
 * author's code: only the members this app calls. It opens no camera, so nothing is decoded and
 * the callback is never called.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

public class CodeScanner {

    private final CodeScannerView scannerView;
    private ScanMode scanMode = ScanMode.SINGLE;
    private DecodeCallback decodeCallback;
    private boolean previewActive = false;

    public CodeScanner(Context context, CodeScannerView scannerView) {
        this.scannerView = scannerView;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }
}
