/*
 * Plain stand-in for the Scandit barcode SDK (com.scandit), not the vendor's code: only the
 * members this app calls.
 */
package com.scandit.recognition;

public class Barcode {

    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_UPCA = 2;
    public static final int SYMBOLOGY_CODE128 = 3;
    public static final int[] ALL_SYMBOLOGIES = {SYMBOLOGY_EAN13, SYMBOLOGY_UPCA, SYMBOLOGY_CODE128};

    private String data;
    private int symbology;

    public String getData() {
        return data;
    }

    public int getSymbology() {
        return symbology;
    }
}
