/*
 * Shows the camera screen used to confirm a basket by scanning it. The product image, title,
 * subtitle and brand are hidden, and only the expected code is kept. Scanning starts as soon as
 * the view exists, and each result goes to the listener as a basket code.
 */
package com.dalnetia.janis.picking.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnetia.janis.picking.R;

public class ConfirmBasketPickingCameraFragment extends PickingCameraFragment {

    public ConfirmBasketPickingCameraFragment() {
    }

    public static ConfirmBasketPickingCameraFragment getInstance(PickingCameraFragmentListener listener, String code, String scanditKey) {
        Bundle args = new Bundle();

        ConfirmBasketPickingCameraFragment cameraFragment = new ConfirmBasketPickingCameraFragment();
        // The listener is set on the field directly rather than passed through the arguments
        // bundle.
        cameraFragment.listener = listener;

        // A null expected code is shown as "-".
        if (code == null) {
            code = "-";
        }
        args.putString("Code", code);
        args.putString("SCANDIT_KEY", scanditKey);
        cameraFragment.setArguments(args);

        return cameraFragment;
    }

    @Override
    protected boolean decodeSingle() {
        return true;
    }

    @Override
    protected void onBarcodeResult(String code) {
        listener.onBasketCodeScanned(code);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.productImage).setVisibility(View.GONE);
        view.findViewById(R.id.productTitle).setVisibility(View.GONE);
        view.findViewById(R.id.productSubtitle).setVisibility(View.GONE);
        view.findViewById(R.id.productBrand).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.productEAN)).setText(getArguments().getString("Code"));

        startScanning();
    }

}
