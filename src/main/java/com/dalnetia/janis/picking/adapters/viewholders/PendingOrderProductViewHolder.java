/*
 * RecyclerView holder showing one product of a pending order: image, name, price and a quantity
 * line. The public constructor inflates the row against the given parent without attaching it, and
 * the protected one lets a subclass supply its own view with the same ids. bindView shows the
 * picked quantity when it is zero or more and colours the line red when the pick fell short.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.PendingOrderProduct;
import com.squareup.picasso.Picasso;

public class PendingOrderProductViewHolder extends RecyclerView.ViewHolder {
    private final ImageView imageView;
    private final TextView titleTextView;
    private final TextView priceTextView;
    private final TextView quantityTextView;

    public PendingOrderProductViewHolder(final ViewGroup parent){
        this(LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_order_original_product_layout, parent, false));
    }

    protected PendingOrderProductViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.pending_order_product_image);
        titleTextView = (TextView) itemView.findViewById(R.id.pending_order_product_title);
        priceTextView = (TextView) itemView.findViewById(R.id.pending_order_product_price);
        quantityTextView = (TextView) itemView.findViewById(R.id.pending_order_product_quantity);
    }

    public void bindView(PendingOrderProduct pendingOrderProduct) {
        // Picasso loads the image asynchronously into the view and shows the not-available image
        // if loading fails.
        Picasso.get().load(pendingOrderProduct.getImage()).error(R.drawable.img_not_available).into(imageView);
        titleTextView.setText(pendingOrderProduct.getName());
        priceTextView.setText(itemView.getContext().getString(R.string.priceSubstituteProduct, pendingOrderProduct.getPrice()));
        // A picked quantity below zero falls back to the ordered quantity: picked -1 of 4 shows 4,
        // while picked 2 of 4 shows 2.
        quantityTextView.setText(itemView.getContext().getString(R.string.product_quantity,
                pendingOrderProduct.getQuantityPicked() >= 0 ? pendingOrderProduct.getQuantityPicked() :
                        pendingOrderProduct.getQuantity()));
        // Red when nothing was picked or when the picked count is above 0 but below the order.
        // Example: 0 of 4 and 2 of 4 are red, while 4 of 4 and -1 of 4 are black.
        quantityTextView.setTextColor(itemView.getContext().getResources()
                .getColor(pendingOrderProduct.getQuantityPicked() == 0
                ||(pendingOrderProduct.getQuantityPicked() > 0
                &&  pendingOrderProduct.getQuantityPicked() < pendingOrderProduct.getQuantity()) ? R.color.red : R.color.black));
    }
}
