/*
 * Plain stand-in for the Zebra EMDK SDK (com.symbol.emdk.barcode), not the vendor's code: the
 * app reads nothing from it.
 */
package com.symbol.emdk.barcode;

public class StatusData {
}
