package com.dalnetia.janis.picking.scanner;

import android.content.Context;

/**
 * The device's hardware scanner, shared by the whole app. Only one listener, the screen in
 * front, receives its codes: setting a listener claims the scanner and removing it releases it.
 */
public abstract class ScannerWrapper {

    /**
     * Receives every code the hardware scanner reads while registered.
     */
    public interface Listener {
        void codeScanned(String code);
    }

    /**
     * Cleared by a wrapper that gives up its scanner, so the next getInstance builds a new one.
     */
    static ScannerWrapper instance;

    protected Context context;
    protected Listener listener;

    public static ScannerWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new EmdkScannerWrapper(context);
            // The wrapper's messages need the context, which its constructor does not keep.
            instance.context = context;
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        claimScanner();
    }

    public void removeListener() {
        releaseScanner();
        this.listener = null;
    }

    protected abstract void claimScanner();

    protected abstract void releaseScanner();
}
