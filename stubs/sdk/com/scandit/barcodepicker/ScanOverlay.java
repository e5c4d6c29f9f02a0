/*
 * Plain stand-in for the Scandit barcode SDK (com.scandit), not the vendor's code: only the
 * members this app calls.
 */
package com.scandit.barcodepicker;

public class ScanOverlay {

    private boolean beepEnabled;

    public void setBeepEnabled(boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
    }
}
