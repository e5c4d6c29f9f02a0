/*
 * Plain stand-in for the Zebra EMDK SDK (com.symbol.emdk.barcode), not the vendor's code: only
 * the members this app calls, plus feedScan, through which a run hands the scanner one scan.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public enum TriggerType { HARD }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    static final Scanner DEVICE = new Scanner();

    public TriggerType triggerType;

    private final List<DataListener> dataListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private boolean enabled = false;
    private boolean readPending = false;

    private Scanner() {
    }

    /**
     * Hands one scan to the device scanner, as a trigger pull does on the hardware: it reaches the
     * data listeners only while the scanner is enabled with a read pending, and ends that read,
     * which the status listeners are then told about. Returns whether a data listener got it.
     */
    public static synchronized boolean feedScan(String data, ScanDataCollection.LabelType labelType) {
        Scanner scanner = DEVICE;
        if (!scanner.enabled || !scanner.readPending || scanner.dataListeners.isEmpty()) return false;
        scanner.readPending = false;
        ScanDataCollection scanDataCollection = new ScanDataCollection(ScannerResults.SUCCESS, data, labelType);
        for (DataListener listener : new ArrayList<>(scanner.dataListeners)) {
            listener.onData(scanDataCollection);
        }
        for (StatusListener listener : new ArrayList<>(scanner.statusListeners)) {
            listener.onStatus(new StatusData());
        }
        return true;
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void enable() throws ScannerException {
        enabled = true;
    }

    public void disable() throws ScannerException {
        enabled = false;
        readPending = false;
    }

    public void read() throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner not enabled");
        readPending = true;
    }

    public void cancelRead() throws ScannerException {
        readPending = false;
    }

    public boolean isReadPending() {
        return readPending;
    }
}
