/*
 * Hosts a barcode camera for picking screens and hands each decoded value to the subclass's
 * onBarcodeResult. When the view is created it picks one engine. Scandit is used when the
 * arguments carry a non-empty app key and manual activation does not block it; otherwise ZXing
 * runs through a CaptureManager. Either engine adds its view into scannerView. The lifecycle
 * callbacks forward resume, pause, destroy, state saving and permission results to whichever
 * engine exists. A granted camera permission starts scanning with the same engine choice. Both
 * paths put a zero in front of codes read as UPC-A.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.ProductUtils;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.barcodepicker.OnScanListener;
import com.scandit.barcodepicker.ScanSession;
import com.scandit.barcodepicker.ScanSettings;
import com.scandit.barcodepicker.ScanditLicense;
import com.scandit.recognition.Barcode;

import java.util.List;

public abstract class BasePickingCameraFragment extends Fragment {

    /**
     * Only this request code triggers the start-or-leave handling below. Results for other codes
     * are just forwarded to the ZXing CaptureManager.
     */
    protected static final int CAMERA_REQUEST_CODE = 1889;
    protected FrameLayout scannerView;

    protected PickingCameraFragmentListener listener;
    /**
     * True from onResume until onPause or onDestroy, and readable through isShowing().
     */
    private boolean isShowing = false;

    private CaptureManager capture;
    private DecoratedBarcodeView decoratedBarcodeView;

    /**
     * Argument key for the Scandit license key. An absent or empty value makes the fragment use
     * ZXing.
     */
    protected static final String SCANDIT_APP_KEY = "SCANDIT_KEY";
    private BarcodePicker scanditBarcodePicker;

    protected static final String PRODUCT_CODE = "PRODUCT_CODE";
    protected static final String CODE = "Code";
    protected static final String HIDE_DESCRIPTION = "HIDE_DESCRIPTION";
    protected static final String IMAGE = "Image";
    protected static final String TITLE = "Title";
    protected static final String SUBTITLE = "Subtitle";
    protected static final String BRAND = "Brand";

    /**
     * Last code reported by Scandit. It is written in the scan callback and read later inside the
     * runnable posted to the UI thread.
     */
    private Barcode barcode;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A fragment that the system recreates has lost the listener that getInstance set; the
        // host activity that showed it is that listener.
        if (listener == null && context instanceof PickingCameraFragmentListener)
            listener = (PickingCameraFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_picking_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scannerView = view.findViewById(R.id.scannerView);
        initializeScanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;

        // Only one of capture and scanditBarcodePicker gets created, so these null checks route
        // each call to the active engine.
        if(capture!= null) capture.onResume();
        if(scanditBarcodePicker!= null) scanditBarcodePicker.resumeScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        isShowing = false;

        if(capture!= null) capture.onPause();
        if(scanditBarcodePicker!= null) scanditBarcodePicker.stopScanning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isShowing = false;

        if(capture!= null) capture.onDestroy();
        if(scanditBarcodePicker!= null) scanditBarcodePicker.removeAllViewsInLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(capture != null) capture.onSaveInstanceState(outState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied request, or a cancelled one with empty grantResults, leaves the screen through
        // back navigation because nothing can be scanned without the camera.
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning();
            } else {
                if (getActivity() != null) getActivity().onBackPressed();
            }
        }
        // Forwarded whatever the request code is, so the CaptureManager sees every result too.
        if (capture != null)
            capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean isShowing() {
        return isShowing;
    }

    protected void initializeScanner() {
        // Scandit is chosen only when all three tests pass. Example: the key is present, the
        // client reports manual activation enabled, and the scandit_manual_activation pref is
        // false, so the last test fails and ZXing is used. With the pref set to true, Scandit is
        // used.
        if (getArguments() != null
                && !Utils.isEmpty(getArguments().getString(SCANDIT_APP_KEY))
                && !((Boolean) Utils.getActiveClient(getContext()).call("isScanditManualActivationEnabled") && !SharedPrefs.getBoolean(getContext(), "scandit_manual_activation"))) {
            initializeScandit();
        } else {
            initializeZxing();
        }
    }

    protected void startScanning() {
        // Repeats the test from initializeScanner so scanning starts on the engine that was
        // actually created. The two conditions must stay identical.
        if (getArguments() != null
                && !Utils.isEmpty(getArguments().getString(SCANDIT_APP_KEY))
                && (!((Boolean) Utils.getActiveClient(getContext()).call("isScanditManualActivationEnabled") && !SharedPrefs.getBoolean(getContext(), "scandit_manual_activation")))) {
            scanditBarcodePicker.startScanning();
        } else {
            // Single mode stops ZXing after one result, while continuous mode keeps reporting
            // every code it reads.
            if (this.decodeSingle()) {
                decoratedBarcodeView.decodeSingle(callback);
            } else {
                decoratedBarcodeView.decodeContinuous(callback);
            }
        }
    }

    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String value = result.getText();
            // A null text is dropped. Example: a 12-digit value that ProductUtils flags as an
            // EAN-13 read as UPC-A gets a leading 0 and is delivered as 13 digits.
            if (value != null) {
                if (ProductUtils.isEAN13InterpretedAsUPCA(result, value)) {
                    onBarcodeResult("0" + value);
                } else {
                    onBarcodeResult(value);
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Override this if you want to decode only a single code, not using a continuous scanning.
     * @return true if you want to decode only a single code.
     */
    protected boolean decodeSingle() {
        return false;
    }

    private void initializeZxing() {
        decoratedBarcodeView = new DecoratedBarcodeView(getContext());
        // Clears the status text shown over the camera preview.
        decoratedBarcodeView.setStatusText("");
        capture = new CaptureManager(getActivity(), decoratedBarcodeView);
        scannerView.addView(decoratedBarcodeView);
    }

    private void initializeScandit() {
        // Initialize the bar code recognition.
        ScanditLicense.setAppKey(getArguments().getString(SCANDIT_APP_KEY));
        // Every symbology in Barcode.ALL_SYMBOLOGIES is enabled, so Scandit reports any barcode
        // type it can read.
        ScanSettings scanSettings = ScanSettings.create();
        int[] symbologies = Barcode.ALL_SYMBOLOGIES;
        for (int symbology : symbologies) {
            scanSettings.setSymbologyEnabled(symbology, true);
        }
        scanSettings.setCameraFacingPreference(0);

        scanditBarcodePicker = new BarcodePicker(getContext(), scanSettings);
        scanditBarcodePicker.getOverlayView().setBeepEnabled(true);
        scanditBarcodePicker.setOnScanListener(onScanListener);


        scannerView.addView(scanditBarcodePicker);
    }

    private final OnScanListener onScanListener = new OnScanListener() {

        @Override
        public void didScan(@NonNull ScanSession scanSession) {
            // Only the first newly recognized code of the session is used; any other codes found
            // in the same session are ignored.
            barcode = scanSession.getNewlyRecognizedCodes().get(0);

            // Subclasses that decode a single code pause Scandit after one code, and onResume
            // resumes scanning.
            if (decodeSingle()) scanditBarcodePicker.pauseScanning();
            // The result is posted to the UI thread. With no activity attached, the scan is
            // dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (barcode.getData() != null) {
                            // UPC-A data gets a leading zero, which matches the ZXing path.
                            if (barcode.getSymbology() == Barcode.SYMBOLOGY_UPCA) {
                                onBarcodeResult("0" + barcode.getData());
                            } else {
                                onBarcodeResult(barcode.getData());
                            }
                        }
                    }
                });
            }
        }
    };


    /**
     * Receives each non-null decoded value, already zero-prefixed when it was read as UPC-A.
     */
    protected abstract void onBarcodeResult(String barcode);


    /**
     * Callbacks for the kinds of code a picking screen scans. A host activity that implements this
     * is picked up in onAttach when no listener is set.
     */
    public interface PickingCameraFragmentListener {

        void onBasketCodeScanned(String basketCode);

        void onFreePickingCodeScanned(String productCode);

        void onSingleCodeScanned(String singleCode);

        void onSubstituteCodeScanned(String substituteCode);
    }
}
