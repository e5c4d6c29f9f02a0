/*
 * Shows the camera screen for free picking. The product's image, title, subtitle, brand and code
 * come from the arguments. Picasso loads the image into the header, and scanning starts once the
 * view is created. Each scanned code is handed to the listener's free-picking callback.
 */
package com.dalnetia.janis.picking.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnetia.janis.picking.R;
import com.squareup.picasso.Picasso;

public class FreePickingCameraFragment extends PickingCameraFragment {

    public FreePickingCameraFragment() {
    }

    public static FreePickingCameraFragment getInstance(PickingCameraFragmentListener listener,
                                                        String image, String title, String subtitle,
                                                        String brand, String productCode,
                                                        String scanditKey) {
        Bundle args = new Bundle();

        FreePickingCameraFragment cameraFragment = new FreePickingCameraFragment();
        // As in the other camera fragments, the listener goes on the field and not into the
        // bundle, while all display values travel as arguments.
        cameraFragment.listener = listener;

        args.putString("Image", image);
        args.putString("Title", title);
        args.putString("Subtitle", subtitle);
        args.putString("Brand", brand);
        args.putString("PRODUCT_CODE", productCode);
        args.putString("SCANDIT_KEY", scanditKey);
        cameraFragment.setArguments(args);

        return cameraFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The image string from the arguments is passed straight to Picasso as the source to load.
        Picasso.get()
                .load(getArguments().getString("Image"))
                .into((ImageView) view.findViewById(R.id.productImage));
        ((TextView) view.findViewById(R.id.productTitle)).setText(getArguments().getString("Title"));
        ((TextView) view.findViewById(R.id.productSubtitle)).setText(getArguments().getString("Subtitle"));
        ((TextView) view.findViewById(R.id.productBrand)).setText(getArguments().getString("Brand"));
        ((TextView) view.findViewById(R.id.productEAN)).setText(getArguments().getString("PRODUCT_CODE"));

        startScanning();
    }

    @Override
    protected void onBarcodeResult(String code) {
        listener.onFreePickingCodeScanned(code);
    }

}
