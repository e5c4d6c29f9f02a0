/*
 * A dialog that loads the image at the given URL into a full-content ImageView when it is created.
 * It loads through Picasso's shared instance, so when Utils.setPicassoInstance ran first, the
 * download uses the active client's HTTP client.
 */
package com.dalnetia.janis.picking.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalnetia.janis.picking.R;
import com.squareup.picasso.Picasso;

/**
 * Shows a product image enlarged. A tap on the image closes it.
 */
public class ImageDialog extends Dialog {

    private final String imageUrl;

    public ImageDialog(Context context, String imageUrl) {
        super(context);
        this.imageUrl = imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(getContext());
        // This keeps the image's aspect ratio when the view is sized to fit the dialog.
        imageView.setAdjustViewBounds(true);
        setContentView(imageView);
        // If loading fails, the placeholder drawable is shown instead.
        Picasso.get().load(imageUrl).error(R.drawable.img_not_available).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
