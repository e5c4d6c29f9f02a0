/*
 * Plain stand-in for the Zebra EMDK SDK (com.symbol.emdk), not the vendor's code: only the
 * members this app calls.
 */
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
