/*
 * Shows the products of a pending order, using different holders for original products and
 * substitutes. getItemViewType maps isOriginal to type 0 or 1, and onCreateViewHolder builds
 * either PendingOrderProductViewHolder or its substitute subclass to match. Both kinds bind
 * through bindView. The product list is copied at construction, and this class has no method that
 * changes it.
 */
package com.dalnetia.janis.picking.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.adapters.viewholders.PendingOrderProductViewHolder;
import com.dalnetia.janis.picking.adapters.viewholders.PendingOrderSubstituteProductViewHolder;
import com.dalnetia.janis.picking.models.PendingOrderProduct;

import java.util.ArrayList;
import java.util.List;

public class PendingOrderInfoAdapter extends RecyclerView.Adapter<PendingOrderProductViewHolder> {

    private static final int ORIGINAL_PRODUCT_TYPE = 0;

    private static final int SUBSTITUTE_PRODUCT_TYPE = 1;

    /**
     * Fixed after construction, since the adapter has no update method.
     */
    private final List<PendingOrderProduct> pendingOrderProducts = new ArrayList<>();

    public PendingOrderInfoAdapter(List<PendingOrderProduct> pendingOrderProducts) {
        this.pendingOrderProducts.addAll(pendingOrderProducts);
    }

    @Override
    public int getItemViewType(int position) {
        PendingOrderProduct pendingOrderProduct = pendingOrderProducts.get(position);

        return pendingOrderProduct.isOriginal() ? ORIGINAL_PRODUCT_TYPE : SUBSTITUTE_PRODUCT_TYPE;
    }

    @NonNull
    @Override
    public PendingOrderProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than ORIGINAL_PRODUCT_TYPE builds the substitute holder, and each holder
        // creates its view from parent.
        return viewType == ORIGINAL_PRODUCT_TYPE ? new PendingOrderProductViewHolder(parent) : new PendingOrderSubstituteProductViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingOrderProductViewHolder holder, int position) {
        holder.bindView(pendingOrderProducts.get(position));
    }

    @Override
    public int getItemCount() {
        return pendingOrderProducts.size();
    }
}
