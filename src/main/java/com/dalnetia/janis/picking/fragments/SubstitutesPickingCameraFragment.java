/*
 * Camera scan screen for substitute products: the header always shows the product's image, title,
 * subtitle, brand and code from the factory arguments. Each scanned code goes to
 * listener.onSubstituteCodeScanned. Unlike the single-pick variant, it has no option to hide the
 * header.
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

public class SubstitutesPickingCameraFragment extends PickingCameraFragment {

    @NonNull
    public static SubstitutesPickingCameraFragment getInstance(
            @NonNull final PickingCameraFragmentListener listener,
            @NonNull final String image,
            @NonNull final String title,
            @NonNull final String subtitle,
            @NonNull final String brand,
            @NonNull final String productCode,
            @Nullable final String scanditKey ){
        Bundle args = new Bundle();
        SubstitutesPickingCameraFragment fragment = new SubstitutesPickingCameraFragment();
        // The listener is assigned to the field, not stored in the Bundle; the Scandit key may be
        // null.
        fragment.listener = listener;
        args.putString("Image", image);
        args.putString("Title", title);
        args.putString("Subtitle", subtitle);
        args.putString("Brand", brand);
        args.putString("PRODUCT_CODE", productCode);
        args.putString("SCANDIT_KEY", scanditKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only getInstance assigns the listener; an instance made by this constructor alone starts
     * without one.
     */
    public SubstitutesPickingCameraFragment() {
    }

    @Override
    protected void onBarcodeResult(String singleCode) {
        // Each scanned code is passed on unchanged as a substitute.
        listener.onSubstituteCodeScanned(singleCode);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Picasso.get()
                .load(getArguments().getString("Image"))
                .into((ImageView) view.findViewById(R.id.productImage));
        ((TextView)view.findViewById(R.id.productTitle))
                .setText(getArguments().getString("Title"));
        ((TextView)view.findViewById(R.id.productSubtitle))
                .setText(getArguments().getString("Subtitle"));
        ((TextView)view.findViewById(R.id.productBrand))
                .setText(getArguments().getString("Brand"));
        ((TextView)view.findViewById(R.id.productEAN))
                .setText(getArguments().getString("PRODUCT_CODE"));
        // Scanning starts after the header views are filled.
        startScanning();
    }
}
