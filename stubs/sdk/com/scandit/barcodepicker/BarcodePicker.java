/*
 * Plain stand-in for the Scandit barcode SDK (com.scandit), not the vendor's code: only the
 * members this app calls. An empty frame; without the SDK's camera and licence it recognizes
 * nothing, so its listener is never called.
 */
package com.scandit.barcodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BarcodePicker extends FrameLayout {

    private final ScanOverlay overlayView = new ScanOverlay();
    private ScanSettings scanSettings;
    private OnScanListener onScanListener;
    private boolean scanning = false;

    public BarcodePicker(Context context, ScanSettings scanSettings) {
        super(context);
        this.scanSettings = scanSettings;
    }

    public BarcodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanOverlay getOverlayView() {
        return overlayView;
    }

    public void setOnScanListener(OnScanListener onScanListener) {
        this.onScanListener = onScanListener;
    }

    public void startScanning() {
        scanning = true;
    }

    public void resumeScanning() {
        scanning = true;
    }

    public void pauseScanning() {
        scanning = false;
    }

    public void stopScanning() {
        scanning = false;
    }
}
