/*
 * Plain stand-in for the Scandit barcode SDK (com.scandit), not the vendor's code: only the
 * members this app calls.
 */
package com.scandit.barcodepicker;

import java.util.HashSet;
import java.util.Set;

public class ScanSettings {

    private final Set<Integer> enabledSymbologies = new HashSet<>();
    private int cameraFacingPreference;

    private ScanSettings() {
    }

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        if (enabled) enabledSymbologies.add(symbology);
        else enabledSymbologies.remove(symbology);
    }

    public void setCameraFacingPreference(int cameraFacingPreference) {
        this.cameraFacingPreference = cameraFacingPreference;
    }
}
