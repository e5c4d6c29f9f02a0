/*
 * Feeds a ListView with freely picked products and picks one of two row layouts per product: a
 * weighable row when the product is weighable and the adapter was built in weighable mode,
 * otherwise a common row. The first getView call keeps the parent's Context and reads the weight
 * pattern and the show-all-data flag from the active client, and every later bind reuses them. Row
 * taps go back to the host through FreePickingAdapterListener. A quantity tap records
 * selectedPosition and reports the current quantity, and the chosen value comes back through
 * updateSelectedProductQuantity. Weighable rows share currentPosition, so their border colours
 * depend on the order in which rows are bound.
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
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FreePickingAdapter extends BaseAdapter {

    /**
     * Callbacks the host implements to react to taps on rows and to list changes made inside the
     * adapter.
     */
    public interface FreePickingAdapterListener {

        void onUpdateFreePicking();
        /**
         * Receives the tapped row's current quantity; the value the host settles on is applied
         * through updateSelectedProductQuantity.
         */
        void onQuantityClicked(int currentQuantity);
        void onDeleteFreePicking(Product product);
        void onWeighableClicked(Product product);

    }

    /**
     * View type ids must lie in 0..getViewTypeCount()-1, so the two constants are 0 and 1.
     */
    private static final int ITEM_WEIGHABLE_TYPE = 0;

    private static final int ITEM_COMMON_TYPE = 1;

    /**
     * The adapter's own list, filled by the constructor and updateProducts. The caller's list is
     * not shared, but the Product objects are.
     */
    private final ArrayList<Product> products = new ArrayList<>();

    private FreePickingAdapterListener listener;

    /**
     * Index of the row whose quantity was tapped, or -1 when no quantity edit is pending.
     */
    private int selectedPosition = -1;

    /**
     * When false, the name, price and measurement unit views keep whatever the layout inflated.
     */
    private boolean showAllData;

    /**
     * Incremented while binding and reset to 0 when the list changes, so it depends on the order
     * in which weighable rows get bound.
     */
    private int currentPosition = 0;

    /**
     * Null until the first getView, so its null check also serves as the one-time trigger for
     * loading weightPattern and showAllData.
     */
    private Context context;

    private String weightPattern;

    private boolean isWeighableMode;

    /**
     * isWeighableMode is fixed for the adapter's lifetime and decides whether weighable products
     * ever get the weighable layout.
     */
    public FreePickingAdapter(ArrayList<Product> products, FreePickingAdapterListener listener, boolean isWeighableMode) {
        this.products.addAll(products);
        this.listener = listener;
        this.isWeighableMode = isWeighableMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Runs on the first bind only, because the constructor receives no Context.
        if (context == null) {

            context = parent.getContext();

            Client activeClient = Utils.getActiveClient(context);

            weightPattern = (String) activeClient.call("getWeightPattern");
            showAllData = (Boolean) activeClient.call("isShowAllDataFreePickedProduct");

        }

        Product product = getItem(position);

        int type = getItemViewType(position);

        ViewHolder holder;

        // getViewTypeCount is 2 and getItemViewType reports the layout, so the ListView only hands
        // back a convertView of the same type and the stored holder matches it.
        if (convertView == null) {

            if (type != ITEM_COMMON_TYPE) {
                convertView = LayoutInflater.from(context).inflate(R.layout.free_picking_weighable_item, parent, false);
                holder = new WeighableViewHolder(convertView);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.free_picking_item, parent, false);
                holder = new CommonViewHolder(convertView);
            }

            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        // Binding is polymorphic: the shared fields are bound first, then the subclass adds its
        // own type-specific binding.
        holder.setView(position, product, convertView);

        return convertView;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        Product product = getItem(position);
        // Example: a weighable product in an adapter built with isWeighableMode false gets the
        // common row, with an integer quantity that can be tapped.
        return product.isWeighable() && isWeighableMode ? ITEM_WEIGHABLE_TYPE : ITEM_COMMON_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Resets currentPosition so the weighable borders are recomputed from the top during the
     * redraw.
     */
    public void updateProducts(ArrayList<Product> products) {
        this.products.clear();
        this.products.addAll(products);
        currentPosition = 0;
        notifyDataSetChanged();
    }

    /**
     * Returns without a change when no quantity tap is pending. Clearing selectedPosition
     * afterwards means a second call without a new tap is ignored.
     */
    public void updateSelectedProductQuantity(int quantity) {
        if (selectedPosition == -1) {
            return;
        }

        getItem(selectedPosition).setQuantity(quantity);
        selectedPosition = -1;
        notifyDataSetChanged();
        listener.onUpdateFreePicking();
    }

    /**
     * Shared binding for both row types: finds the common views once per inflated row, then binds
     * code, quantity, image, delete and the optional details.
     */
    private class ViewHolder {

        TextView productNameTextView;
        TextView productCodeTextView;
        TextView productPriceTextView;
        TextView productMuTextView;
        TextView quantityTextView;
        ImageView imageView;
        ImageView deleteView;

        ViewHolder(View convertView) {

            productNameTextView = (TextView) convertView.findViewById(R.id.freePickingName);
            productCodeTextView = (TextView) convertView.findViewById(R.id.freePickingCode);
            productPriceTextView = (TextView) convertView.findViewById(R.id.freePickingPrice);
            productMuTextView = (TextView) convertView.findViewById(R.id.freePickingMu);
            quantityTextView = (TextView) convertView.findViewById(R.id.freePickingQuantity);
            imageView = (ImageView) convertView.findViewById(R.id.freePickingItemImage);
            deleteView = (ImageView) convertView.findViewById(R.id.freePickingDelete);

        }

        /**
         * The click listeners capture position, so they act on the index the row had at its last
         * bind.
         */
        void setView(final int position, final Product product, View convertView) {
            productCodeTextView.setText(product.getCode());

            quantityTextView.setText(String.valueOf(product.getQuantity()));

            String url = product.getImage();

            // An empty URL becomes null, because Picasso rejects an empty path but treats null as
            // "no image" and shows the placeholder.
            if (url != null && url.isEmpty()) {
                url = null;
            }

            // Only layouts that contain freePickingItemImage load an image.
            if (imageView != null) {
                Picasso.get().load(url).placeholder(R.drawable.img_not_available).into(imageView);
            }

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is removed locally and currentPosition is reset before redrawing,
                    // and only then is the host told which product was deleted.
                    products.remove(position);
                    currentPosition = 0;

                    notifyDataSetChanged();

                    listener.onDeleteFreePicking(product);

                }
            });

            // Each detail view is hidden when its value is missing: an empty name or unit, or a
            // negative price.
            if (showAllData) {
                productNameTextView.setVisibility(Utils.isEmpty(product.getName()) ? View.GONE : View.VISIBLE);
                productNameTextView.setText(product.getName());
                productPriceTextView.setVisibility(product.getPriceDouble() < 0 ? View.GONE : View.VISIBLE);
                productPriceTextView.setText(context.getString(R.string.price2, product.getPriceDouble()));
                productMuTextView.setVisibility(Utils.isEmpty(product.getMeasurementUnit()) ? View.GONE : View.VISIBLE);
                productMuTextView.setText(product.getMeasurementUnit());
            }

        }

    }

    /**
     * Common rows also make the quantity tappable to start a quantity edit.
     */
    private class CommonViewHolder extends ViewHolder {

        CommonViewHolder(View convertView) {
            super(convertView);
        }

        @Override
        void setView(final int position, final Product product, View convertView) {
            super.setView(position, product, convertView);

            quantityTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Stored so that updateSelectedProductQuantity knows which product to change
                    // once the host returns a value.
                    selectedPosition = position;

                    listener.onQuantityClicked(product.getQuantity());
                }
            });

        }

    }

    /**
     * Weighable rows show the weight, allow deleting only after something has been picked, and
     * draw a coloured progress border.
     */
    private class WeighableViewHolder extends ViewHolder {

        private TextView nameTextView;

        private View borderView;

        WeighableViewHolder(View convertView) {
            super(convertView);

            nameTextView = (TextView) convertView.findViewById(R.id.freePickingWeighableItemName);
            borderView = convertView.findViewById(R.id.freePickingWeighableItemBorder);
        }

        @Override
        void setView(int position, final Product product, View convertView) {
            super.setView(position, product, convertView);

            nameTextView.setText(product.getName());
            nameTextView.setVisibility(Utils.isEmpty(product.getName()) ? View.GONE : View.VISIBLE);

            // Replaces the integer quantity set by the base binding with the weight, formatted
            // using the client's weight pattern.
            quantityTextView.setText(product.getFormattedQuantity(weightPattern));

            // Delete works only when the total quantity is above zero, and a disabled delete is
            // drawn half transparent.
            boolean enableDelete = product.getTotalQuantity() > 0;

            deleteView.setEnabled(enableDelete);
            deleteView.setAlpha(deleteView.isEnabled() ? 1f : 0.5f);
            int borderColor;

            // Picked items are blue and advance the current position; unpicked ones up to it are green, the rest grey
            if (enableDelete) {

                borderColor = R.drawable.round_border_right_blue;

                // Example: rows 0 to 3 are bound in order, and rows 0 and 1 are picked. Row 0
                // moves currentPosition to 1 and row 1 moves it to 2. Unpicked row 2 (2 <= 2) is
                // green and row 3 is grey, so the green row is the next one to pick.
                if (currentPosition == position) {
                    currentPosition++;
                }
            } else {
                borderColor = position <= currentPosition ? R.drawable.round_border_right_green : R.drawable.round_border_right_grey;
            }

            borderView.setBackgroundResource(borderColor);

            // A tap anywhere on a weighable row passes the product to the host.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onWeighableClicked(product);
                }
            });
        }

    }

}
