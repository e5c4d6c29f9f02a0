/*
 * Camera screen for scanning a new basket: it reuses PickingCameraFragment, hides the header and
 * starts scanning as soon as its view exists, asks for one code at a time, and forwards each
 * result to the listener as a basket code.
 */
package com.dalnetia.janis.picking.fragments;

import android.os.Bundle;
import android.view.View;

import com.dalnetia.janis.picking.R;

public class NewBasketPickingCameraFragment extends PickingCameraFragment {
    /**
     * The listener is set on the field directly, while the key goes into the arguments under
     * SCANDIT_KEY.
     */
    public static NewBasketPickingCameraFragment getInstance(PickingCameraFragmentListener listener, String scanditKey) {
        Bundle args = new Bundle();
        NewBasketPickingCameraFragment fragment = new NewBasketPickingCameraFragment();
        fragment.listener = listener;
        args.putString("SCANDIT_KEY", scanditKey);
        fragment.setArguments(args);
        return fragment;
    }
    public NewBasketPickingCameraFragment() {}

    @Override
    protected void onBarcodeResult(String code) {
        listener.onBasketCodeScanned(code);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fragment_picking_camera_header).setVisibility(View.GONE);
        startScanning();
    }

    @Override
    protected boolean decodeSingle() {
        return true;
    }
}
