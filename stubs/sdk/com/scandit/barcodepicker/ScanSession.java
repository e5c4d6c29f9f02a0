/*
 * Plain stand-in for the Scandit barcode SDK (com.scandit), not the vendor's code: only the
 * members this app calls.
 */
package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.ArrayList;
import java.util.List;

public class ScanSession {

    private final List<Barcode> newlyRecognizedCodes = new ArrayList<>();

    public List<Barcode> getNewlyRecognizedCodes() {
        return newlyRecognizedCodes;
    }
}
