/*
 * Adapter that lists weighed packages as Product rows with image, name, code and weight in kg.
 * Each row has a delete icon that notifies the listener with the row position, then removes that
 * item from the adapter's list and redraws every row. The list reference is kept as given, so
 * removals here are also visible to whoever passed it in.
 */
package com.dalnetia.janis.picking.balance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WeighableAdapter extends RecyclerView.Adapter<WeighableAdapter.ViewHolder> {

    private ArrayList<Product> products;
    private Context context;
    private OnDeleteItemListener listener;

    public WeighableAdapter(ArrayList<Product> packageList, OnDeleteItemListener listener) {
        this.products = packageList;
        this.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_weighable, parent, false);
        // The context is taken from the parent so onBindViewHolder can load the kg string; binding
        // relies on at least one holder having been created first.
        context = parent.getContext();
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = products.get(position);
        holder.productCode.setText(product.getCode());
        // The stored weight is divided by 1000 for display, so 1250 is shown as 1.25 followed by
        // the kg string.
        holder.quantity.setText(Double.toString(product.getWeight() / 1000.0) + " " + context.getResources().getString(R.string.kg));
        holder.productName.setText(product.getName());
        // If the image cannot be loaded, Picasso shows the not-available drawable in its place.
        Picasso.get().load(product.getImage()).error(R.drawable.img_not_available).into(holder.productImage);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return products != null ? products.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only the reference is replaced; the caller must trigger a notify call for the rows to
     * change.
     */
    public void updateProducts(ArrayList<Product> products) {
        this.products = products;
    }

    /**
     * Declared as an inner class so a click can remove from the adapter's list and refresh the
     * adapter directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView productImage;
        TextView productName;
        TextView productCode;
        TextView quantity;
        ImageView delete;
        OnDeleteItemListener onDeleteItemListener;

        public ViewHolder(View itemView, OnDeleteItemListener onDeleteItemListener) {
            super(itemView);
            productImage = itemView.findViewById(R.id.weighable_image);
            productName = itemView.findViewById(R.id.weighable_name);
            productCode = itemView.findViewById(R.id.weighable_code);
            quantity = itemView.findViewById(R.id.weighable_package_weight);
            delete = itemView.findViewById(R.id.delete_weighable_package);
            this.onDeleteItemListener = onDeleteItemListener;
            delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.delete_weighable_package:
                    // The listener runs before the removal, so it can still read the item at this
                    // position in the shared list.
                    onDeleteItemListener.onDeleteCLick(getAdapterPosition());
                    products.remove(getAdapterPosition());
                    // A full refresh rebinds every row, so the positions shown match the shortened
                    // list.
                    notifyDataSetChanged();
            }
        }
    }

    public interface OnDeleteItemListener {
        void onDeleteCLick(int position);
    }
}
