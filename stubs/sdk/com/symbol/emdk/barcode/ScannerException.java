/*
 * Plain stand-in for the Zebra EMDK SDK (com.symbol.emdk.barcode), not the vendor's code: only
 * the members this app calls.
 */
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {

    public ScannerException(String message) {
        super(message);
    }
}
