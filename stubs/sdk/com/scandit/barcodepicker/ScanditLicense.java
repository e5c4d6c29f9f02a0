/*
 * Plain stand-in for the Scandit barcode SDK (com.scandit), not the vendor's code: only the
 * members this app calls. The key is only kept; nothing here checks or grants a licence, so
 * nothing is ever recognized.
 */
package com.scandit.barcodepicker;

public class ScanditLicense {

    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }
}
