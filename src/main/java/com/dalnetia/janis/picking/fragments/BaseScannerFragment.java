/*
 * Full-screen ZXing scanner that reports each decoded text to its Listener. By default the
 * Listener is the attached context, which onAttach requires, and setListener can replace it.
 * Static factories build a ScannerFragment with a ScannerMode stored in its arguments. setupUI
 * reads that mode to choose the prompt, whether only one code is decoded, and whether the camera
 * button is shown. onViewCreated calls setupUI, then initializeScanner, then startScanning, and
 * lifecycle and permission callbacks are passed on to the CaptureManager.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class BaseScannerFragment extends Fragment implements View.OnClickListener {

    private enum ScannerMode {
        LOGIN,
        BASKET,
        PRODUCT,
        ORDER
    }

    /**
     * Differs from the picking camera fragment's code, and only this value triggers the
     * start-or-leave handling below.
     */
    protected static final int CAMERA_REQUEST_CODE = 1890;

    private static final String KEY_SCANNER_MODE = "mode";
    private static final String KEY_LOGIN_CODE_TYPE = "Code Type";

    /**
     * Set to true only by setupUI in LOGIN mode, and read by startScanning to pick single or
     * continuous decoding.
     */
    protected boolean decodeSingle = false;

    protected Listener listener;
    private CaptureManager capture;
    protected DecoratedBarcodeView decoratedBarcodeView;
    protected FrameLayout scannerFrameLayout;

    public static ScannerFragment getProductInstance() {
        return getInstance(new Bundle(), ScannerMode.PRODUCT);
    }

    public static ScannerFragment getOrderInstance() {
        return getInstance(new Bundle(), ScannerMode.ORDER);
    }

    /**
     * The code type is stored in the arguments and inserted into the login prompt by setupUI.
     */
    public static ScannerFragment getLoginInstance(String codeType) {
        Bundle args = new Bundle();
        args.putString(KEY_LOGIN_CODE_TYPE, codeType);
        return getInstance(args, ScannerMode.LOGIN);
    }

    public static ScannerFragment getBasketInstance() {
        return getInstance(new Bundle(), ScannerMode.BASKET);
    }

    private static ScannerFragment getInstance(Bundle args, ScannerMode scannerMode) {
        // Every factory goes through here, so arguments built by the factories always contain the
        // mode key.
        args.putSerializable(KEY_SCANNER_MODE, scannerMode);
        ScannerFragment fragment = new ScannerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_scanner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scannerFrameLayout = view.findViewById(R.id.scanner_frame_layout);

        // setupUI must run before startScanning because it sets decodeSingle. initializeScanner
        // must also run before it, because startScanning uses the decoratedBarcodeView it creates.
        setupUI(view);
        initializeScanner();
        startScanning();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement Listener fails here at attach time rather than on the
        // first scan.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ScannerFragment.Listener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (capture != null) capture.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (capture != null) capture.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (capture != null) capture.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capture != null) capture.onSaveInstanceState(outState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning();
            } else {
                // A denied or cancelled permission closes the scanner through back navigation.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        }
        if (capture != null)
            capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Initialize Zxing or override this method to add another scanner library implementation
     */
    protected void initializeScanner() {
        initializeZxing();
    }

    /**
     * Uses decoratedBarcodeView, so the ZXing view must already exist, as created by
     * initializeScanner.
     */
    protected void startScanning() {
        if (decodeSingle) {
            decoratedBarcodeView.decodeSingle(callback);
        } else {
            decoratedBarcodeView.decodeContinuous(callback);
        }
    }

    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Null text is dropped; any other text goes to the listener unchanged, with no
            // zero-prefixing.
            if (result.getText() != null) {
                listener.onCodeScanned(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void setupUI(View view) {
        ScannerMode mode = (ScannerMode) getArguments().getSerializable(KEY_SCANNER_MODE);
        String prompt = "";

        // Non-login modes fall through to pick the first non-empty prompt and show the camera button
        switch (mode) {
            // LOGIN decodes a single code, shows a prompt naming the code type, and skips the
            // camera button.
            case LOGIN:
                String codeType = getArguments().getString(KEY_LOGIN_CODE_TYPE);
                prompt = getString(R.string.scan_description_with_type, codeType);
                decodeSingle = true;
                break;
            // Example: ORDER sets the order prompt, then falls into PRODUCT and BASKET. Their
            // empty checks keep that prompt, and control reaches the camera button setup.
            case ORDER:
                if (Utils.isEmpty(prompt)) {
                    prompt = getString(R.string.scan_description_order);
                }
            case PRODUCT:
                if (Utils.isEmpty(prompt)) {
                    prompt = getString(R.string.scan_description_product);
                }
            case BASKET:
                if (Utils.isEmpty(prompt)) {
                    prompt = getString(R.string.scan_description_baskets);
                }

                // Only the ORDER, PRODUCT and BASKET modes reach this point.
                View cameraButton = view.findViewById(R.id.scannerCameraButton);
                cameraButton.setVisibility(View.VISIBLE);
                cameraButton.setOnClickListener(this);
                break;
        }

        TextView promptTV = view.findViewById(R.id.prompt);
        promptTV.setText(prompt);

        view.findViewById(R.id.backArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow and the camera button both just ask the listener to close the
                // scanner.
                listener.onCloseScannerFragment();
            }
        });

    }

    private void initializeZxing() {
        decoratedBarcodeView = new DecoratedBarcodeView(getContext());
        capture = new CaptureManager(getActivity(), decoratedBarcodeView);
        decoratedBarcodeView.setStatusText("");
        scannerFrameLayout.addView(decoratedBarcodeView);
    }

    @Override
    public void onClick(View v) {
        listener.onCloseScannerFragment();
    }

    public interface Listener {
        void onCodeScanned(String code);

        void onCloseScannerFragment();
    }
}
