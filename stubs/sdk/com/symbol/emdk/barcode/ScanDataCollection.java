/*
 * Plain stand-in for the Zebra EMDK SDK (com.symbol.emdk.barcode), not the vendor's code: only
 * the members this app calls.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    public enum LabelType { EAN13, UPCA, CODE128 }

    public static class ScanData {
        private final String data;
        private final LabelType labelType;

        ScanData(String data, LabelType labelType) {
            this.data = data;
            this.labelType = labelType;
        }

        public String getData() {
            return data;
        }

        public LabelType getLabelType() {
            return labelType;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData = new ArrayList<>();

    /**
     * Always holds exactly one scan, unlike the EMDK collection, which can carry several in
     * multi-barcode reading.
     */
    ScanDataCollection(ScannerResults result, String data, LabelType labelType) {
        this.result = result;
        scanData.add(new ScanData(data, labelType));
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
