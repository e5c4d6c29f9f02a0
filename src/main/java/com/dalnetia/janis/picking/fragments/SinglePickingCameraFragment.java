/*
 * Camera scan screen that reports one scanned code through listener.onSingleCodeScanned. One
 * factory takes only the Scandit key and hides the product header. The other stores the product's
 * image, title, subtitle, brand and code, which onViewCreated shows in that header. Both factories
 * put their values in the argument Bundle but assign the listener directly to the field.
 * onViewCreated then starts scanning, and decodeSingle returns true.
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

public class SinglePickingCameraFragment extends PickingCameraFragment {

    @NonNull
    public static SinglePickingCameraFragment getInstance(
            @NonNull final PickingCameraFragmentListener listener,
            @Nullable final String scanditKey ){
        // This variant sets HIDE_DESCRIPTION and stores no product fields, so onViewCreated hides
        // the header instead of reading them.
        Bundle args = new Bundle();
        SinglePickingCameraFragment fragment = new SinglePickingCameraFragment();
        fragment.listener = listener;
        args.putString("SCANDIT_KEY", scanditKey);
        args.putBoolean("HIDE_DESCRIPTION", true);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static SinglePickingCameraFragment getInstance(
            @NonNull final PickingCameraFragmentListener listener,
            @NonNull final String image,
            @NonNull final String title,
            @NonNull final String subtitle,
            @NonNull final String brand,
            @NonNull final String productCode,
            @Nullable final String scanditKey ){
        // No HIDE_DESCRIPTION flag is stored here, so onViewCreated reads the default false and
        // fills the header.
        Bundle args = new Bundle();
        SinglePickingCameraFragment fragment = new SinglePickingCameraFragment();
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
     * Public, as the framework recreates fragments by reflection. Use the getInstance factories,
     * which set the listener.
     */
    public SinglePickingCameraFragment() {
    }

    @Override
    protected void onBarcodeResult( final String singleCode ){
        // Forwards the code unchanged to the listener set by the factory.
        listener.onSingleCodeScanned(singleCode);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments come from a factory, which always sets them; the flag defaults to false,
        // selecting the filled header.
        if( getArguments().getBoolean("HIDE_DESCRIPTION" ,false) ) {
            view.findViewById(R.id.fragment_picking_camera_header).setVisibility(View.GONE);
        } else {
            // Picasso loads the image by its string argument into the header's image view; the
            // text fields take the other arguments.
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
        }
        // Scanning starts only after the header has been hidden or filled.
        startScanning();
    }

    @Override
    protected boolean decodeSingle() {
        return true;
    }
}
