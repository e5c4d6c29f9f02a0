/*
 * Shows a list of substitute products with their rank, name, brand, code, price, struck-through
 * list price, quantity and image. The weight pattern is fetched once from the active client at
 * construction and is used to format quantities of weighable products. updateProducts swaps in a
 * new list and refreshes the view.
 */
package com.dalnetia.janis.picking.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SubstituteItemAdapter extends BaseAdapter {

    /**
     * Read once in the constructor and reused for every weighable row.
     */
    private final String weightPattern;
    private Context context;
    private ArrayList<Product> products;

    public SubstituteItemAdapter(Context context, ArrayList<Product> products)
    {
        this.context = context;
        this.products = products;
        this.weightPattern = (String) Utils.getActiveClient(this.context).call("getWeightPattern");
    }

    @Override
    public int getCount() {
        // The instanceof test is false for null, so a null list yields zero rows instead of
        // throwing.
        return (products instanceof ArrayList) ? products.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row inflates its layout and stores its views in a holder; recycled rows take the
        // holder back from the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.substitute_item,parent,false);

            vh = new ViewHolder();
            vh.productTitle = convertView.findViewById(R.id.substituteItemTitle);
            vh.productPrice = convertView.findViewById(R.id.substituteItemPrice);
            vh.productCode = convertView.findViewById(R.id.substituteItemCode);
            vh.productQuantity = convertView.findViewById(R.id.staticQuantity);
            vh.substitutePosition = convertView.findViewById(R.id.substitutePosition);
            vh.productBrand = convertView.findViewById(R.id.substitute_item_brand);
            vh.productOldPrice = convertView.findViewById(R.id.substitute_item_old_price);
            vh.productImage = convertView.findViewById(R.id.substituteItemImage);

            convertView.setTag(R.id.TAG_VIEW_HOLDER,vh);
        } else {
            vh = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        Product product = products.get(position);

        vh.productTitle.setText(product.getName());
        vh.productPrice.setText(product.getPrice());
        vh.productCode.setText(product.getCode());
        // The rank is one-based with an ordinal sign: position 0 shows 1º.
        vh.substitutePosition.setText((position + 1) + "º");
        vh.productBrand.setText(product.getBrand());
        vh.productOldPrice.setText(product.getListPrice());
        // The strike-through flag is added with OR, so other paint flags stay and repeated binds
        // give the same result.
        vh.productOldPrice.setPaintFlags(vh.productOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Weighable products show their quantity formatted with the weight pattern; others show
        // the picked quantity as a whole number.
        vh.productQuantity.setText(product.isWeighable() ? product.getFormattedQuantity(this.weightPattern) :
                Integer.toString(product.getPickedQuantity()));

        // If the image fails to load, the not-available drawable is shown instead.
        Picasso.get()
                .load(product.getImage())
                .error(R.drawable.img_not_available)
                .into(vh.productImage);

        return convertView;
    }

    /**
     * The list reference is replaced, not copied, before the view is refreshed.
     */
    public void updateProducts(ArrayList<Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView productTitle;
        TextView productCode;
        TextView productPrice;
        TextView productBrand;
        TextView productOldPrice;
        TextView productQuantity;
        TextView substitutePosition;
        ImageView productImage;
    }
}
