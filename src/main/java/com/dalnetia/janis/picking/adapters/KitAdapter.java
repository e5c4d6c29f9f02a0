/*
 * Lists the items of a kit in a ListView, showing each item's name, image and quantity. The
 * quantity text depends on kitQuantity: with 1 it is the item's own quantity, otherwise it reads
 * "kitQuantity x quantity". For example, kitQuantity 3 and an item quantity of 2 show "3 x 2".
 * updateProducts and setKitQuantity only change fields and don't call notifyDataSetChanged, so the
 * change shows on the next redraw the host triggers.
 */
package com.dalnetia.janis.picking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class KitAdapter extends BaseAdapter {

    /**
     * The caller's list itself, so outside changes to it appear on the next bind.
     */
    private ArrayList<Product> products;

    private Context context;

    /**
     * Starts at 1, which shows quantities without a multiplier.
     */
    private int kitQuantity = 1;

    public KitAdapter(Context context, ArrayList<Product> products) {
        this.context = context;

        this.products = products;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // The inflater is fetched on every call from the Context given to the constructor.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        ViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.kit_list_item, viewGroup, false);
            holder = new ViewHolder();

            holder.productTitle = (TextView) convertView.findViewById(R.id.kitItemTitle);
            holder.kitItemQuantity = (TextView) convertView.findViewById(R.id.kitItemQuantity);
            holder.productImage = (ImageView) convertView.findViewById(R.id.kitItemImage);

            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        Product product = products.get(position);

        holder.productTitle.setText(product.getName());

        // Example: kitQuantity 2 and an item quantity of 5 show "2 x 5"; kitQuantity 1 shows just
        // "5".
        if(kitQuantity==1)
            holder.kitItemQuantity.setText(Integer.toString(product.getQuantity()));
        else
            holder.kitItemQuantity.setText(Integer.toString(kitQuantity) + " x " + product.getQuantity());

        // The small fallback image appears only when loading fails; no placeholder is shown while
        // loading.
        Picasso.get()
                .load(product.getImage())
                .error(R.drawable.img_not_available_small)
                .into(holder.productImage);

        return convertView;
    }

    @Override
    public int getCount() {
        // instanceof is false for null, so a null list gives zero rows.
        if (products instanceof ArrayList)
            return products.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void updateProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public void setKitQuantity(int kitQuantity) {
        this.kitQuantity = kitQuantity;
    }

    /**
     * Holds the row's three views and is kept on the row view under TAG_VIEW_HOLDER.
     */
    static class ViewHolder {
        TextView productTitle, kitItemQuantity;
        ImageView productImage;

        ViewHolder() { }

    }
}
