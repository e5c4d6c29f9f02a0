/*
 * Plain stand-in for the Zebra EMDK SDK (com.symbol.emdk.barcode), not the vendor's code: only
 * the members this app calls.
 */
package com.symbol.emdk.barcode;

public class BarcodeManager {

    public enum DeviceIdentifier { DEFAULT }

    /**
     * The device's one scanner, the same object for every manager.
     */
    public Scanner getDevice(DeviceIdentifier deviceIdentifier) {
        return Scanner.DEVICE;
    }
}
