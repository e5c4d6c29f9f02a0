/*
 * Shows a substitute product row by inflating its own layout, letting the parent holder bind the
 * shared product fields, then writing the product's reference id into a code text view.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.PendingOrderProduct;

public class PendingOrderSubstituteProductViewHolder extends PendingOrderProductViewHolder{

    private final TextView codeTextView;

    public PendingOrderSubstituteProductViewHolder (ViewGroup parent){
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_order_substitute_product_layout, parent, false));
        codeTextView = itemView.findViewById(R.id.pending_order_product_code);
    }

    public void bindView(PendingOrderProduct pendingOrderProduct){
        // The parent binds first so the shared fields are filled before the reference id is added.
        super.bindView(pendingOrderProduct);
        codeTextView.setText(pendingOrderProduct.getRefId());
    }
}
