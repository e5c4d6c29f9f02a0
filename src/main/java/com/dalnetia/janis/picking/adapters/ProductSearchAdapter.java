/*
 * Shows product search results and reports a tapped result to a listener. setSearchResults
 * replaces the list and clearList empties it, each notifying the list view. getView binds each row
 * through a holder and attaches a click listener that carries that row's product.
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
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchAdapter extends BaseAdapter {

    private final List<ProductInfo> products = new ArrayList<>();
    /**
     * Set once in the constructor and called on every row click, so it must not be null.
     */
    private Listener listener;

    public interface Listener {
        void onSearchProductSelected(ProductInfo product);
    }

    public ProductSearchAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * The list is emptied and the view notified before the new results are added and the view is
     * notified again.
     */
    public void setSearchResults(List<ProductInfo> newProducts) {
        products.clear();
        notifyDataSetChanged();

        products.addAll(newProducts);
        notifyDataSetChanged();
    }

    public void clearList() {
        products.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null rather than throwing.
        return products.size() <= position ? null : products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id can refer to a different product after new
        // results arrive.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        Context context = parent.getContext();

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_search_item, parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(R.id.TAG_VIEW_HOLDER, vh);
        } else {
            vh = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        ProductInfo productInfo = (ProductInfo) getItem(position);
        vh.setView(context, productInfo);

        // The click listener is set again on every bind so that a recycled row reports its current
        // product, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSearchProductSelected(productInfo);
            }
        });


        return convertView;
    }


    private class ViewHolder {
        ImageView productImage;
        TextView productText;
        TextView productCodeText;
        TextView productPriceText;


        ViewHolder(View convertView) {
            productImage = convertView.findViewById(R.id.productSearchItemImage);
            productText = convertView.findViewById(R.id.productSearchItemName);
            productCodeText = convertView.findViewById(R.id.productSearchItemCode);
            productPriceText = convertView.findViewById(R.id.productSearchItemPrice);
        }

        void setView(Context context, ProductInfo productInfo) {
            // Loads a dummy URL, so the placeholder image is shown
            Picasso.get()
                    .load("foo.image")
                    .placeholder(R.drawable.img_not_available)
                    .into(productImage);

            productText.setText(productInfo.name);
            productCodeText.setText(productInfo.code);
            // The price is passed as the argument of the price2 string resource, which formats it.
            productPriceText.setText(context.getString(R.string.price2, productInfo.price));
        }



    }
}
