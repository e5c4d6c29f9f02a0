/*
 * Backs a picking list of products, showing for each its name, code, picked/required quantity,
 * status color, alert footer, kind icons and image, and in round mode its order id and basket
 * number. The constructor copies the given products and builds a filtered view of them.
 * setFilterPicked and updateProducts rebuild that view through setFilteredProducts and then notify
 * the list. getCount and getView read only the filtered list, and getUnfilteredPosition maps a row
 * back to its index in the full list. The round flag picks the row layout and makes getView treat
 * the order as a Round; it is fixed at construction.
 */
package com.dalnetia.janis.picking.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

public class ProductListAdapter extends BaseAdapter {

    private Context context;
    private BaseOrder order;
    /**
     * Full product list as last supplied; filteredProducts holds the displayed subset in the same
     * order.
     */
    private final LinkedList<Product> products = new LinkedList<>();
    private final LinkedList<Product> filteredProducts = new LinkedList<>();
    private int kitQuantity = 1;
    private boolean isRound = false;
    /**
     * When true, the filter drops picked products and those with free-picked items; it starts
     * true, so a new adapter hides them.
     */
    private boolean filterPicked = true;
    /**
     * Id of the row drawn with the active background; null means no row is highlighted.
     */
    private Integer selectedProductId;

    /**
     * The products are copied into this adapter's own list, so later changes to the caller's list
     * show only after updateProducts.
     */
    public ProductListAdapter(Context context, LinkedList<Product> products, boolean isRound, BaseOrder order) {
        this.context = context;
        this.products.addAll(products);
        this.isRound = isRound;
        this.order = order;
        setFilteredProducts();
    }

    public void setFilterPicked(boolean filterPicked) {
        this.filterPicked = filterPicked;
        setFilteredProducts();
        notifyDataSetChanged();
    }

    /**
     * Filtering keeps order and only removes items, so equal sizes mean both lists are the same
     * and the position is returned as is. Otherwise indexOf finds the first equal product in the
     * full list: with [A, B, C] and B filtered out, row 1 is C and maps to 2.
     */
    public int getUnfilteredPosition (int position) {
        return filteredProducts.size() != products.size() ? products.indexOf(filteredProducts.get(position)) : position;
    }

    @Override
    public int getCount()
    {
        return filteredProducts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated, and its views, drawables, colors and heights are resolved once
        // and kept in the holder; recycled rows reuse that holder. The layout is chosen by
        // isRound, which does not change after construction, so a recycled row always has the
        // matching layout.
        if (convertView == null) {

            int res = R.layout.product_list_item;
            if(isRound) {
                res = R.layout.product_list_item_round;
            }

            convertView = inflater.inflate(res,parent,false);

            vh = new ViewHolder();
            vh.productTitle = convertView.findViewById(R.id.productListItemTitle);
            vh.productRefId = convertView.findViewById(R.id.productListRefId);
            vh.itemQuantity = convertView.findViewById(R.id.productListItemQuantity);
            vh.productListSubstitutionText = convertView.findViewById(R.id.productListSubstitutionText);
            vh.orderId = convertView.findViewById(R.id.productListItemOrderId);
            vh.productImage = convertView.findViewById(R.id.productListItemImage);
            vh.productIcon = convertView.findViewById(R.id.productListItemIcon);
            vh.productTypeIcon = convertView.findViewById(R.id.productListItemTypeIcon);
            vh.productSubstitution = convertView.findViewById(R.id.productListItemSubstitute);
            vh.productDetached = convertView.findViewById(R.id.productListItemDetached);
            vh.productListFooter = convertView.findViewById(R.id.productListFooter);
            vh.status = convertView.findViewById(R.id.productListItemStatus);
            vh.footerDivider = convertView.findViewById(R.id.footer_divider);
            vh.productListItem = convertView.findViewById(R.id.product_list_item_wrapper);
            vh.pickedColor = ContextCompat.getDrawable(context,R.drawable.list_item_status_picked);
            vh.substitutedColor = ContextCompat.getDrawable(context,R.drawable.list_item_status_substituted);
            vh.skippedColor = ContextCompat.getDrawable(context,R.drawable.list_item_status_skipped);
            vh.pendingColor = ContextCompat.getDrawable(context,R.drawable.list_item_status_pending);
            vh.notPickedColor = ContextCompat.getDrawable(context,R.drawable.list_item_status_off);
            vh.inactiveQuantityColor = ContextCompat.getColor(context,R.color.dark_grey);
            vh.activeQuantityColor = ContextCompat.getColor(context,R.color.colorPrimary);
            vh.skippedQuantityColor = ContextCompat.getColor(context,R.color.skipped);
            vh.pendingQuantityColor = ContextCompat.getColor(context,R.color.pending);
            vh.freePickingIcon = ContextCompat.getDrawable(context, R.drawable.icn_free_picking_mini);
            vh.kitIcon = ContextCompat.getDrawable(context, R.drawable.icn_kit_mini);
            vh.substituteIcon = ContextCompat.getDrawable(context, R.drawable.icn_substitute_blue);
            vh.weighableIcon = ContextCompat.getDrawable(context, R.drawable.icn_multipicking_balance_dark);
            vh.fractionableIcon = ContextCompat.getDrawable(context, R.drawable.icn_fractionated_dark);
            vh.heightBig = context.getResources().getDimension(R.dimen.productListBoxBig);
            vh.heightSmall = context.getResources().getDimension(R.dimen.productListBoxSmall);

            // The basket view is looked up only for the round layout; in the other mode this field
            // stays null and is not read.
            if(isRound){
                vh.productListItemRoundBasket = convertView.findViewById(R.id.productListItemRoundBasket);
            }

            convertView.setTag(R.id.TAG_VIEW_HOLDER,vh);
        } else {
            vh = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        Product product = filteredProducts.get(position);

        vh.productTitle.setText(product.getName());
        vh.productRefId.setText(product.getCode());
        vh.itemQuantity.setText(product.getRealQuantityPicked() + "/" + product.getQuantity());

        Drawable statusColor;
        int quantityColor;
        // The first matching case wins: a picked product that is also substituted gets the
        // substituted color, and one with virtual substitutes counts as substituted even if it is
        // not picked.
        if (product.isPicked() && !product.isSubstituted()) {
            statusColor = vh.pickedColor;
            quantityColor = vh.activeQuantityColor;
        } else if (product.isSubstituted() || product.hasVirtualSubstitutes()) {
            statusColor = vh.substitutedColor;
            quantityColor = vh.activeQuantityColor;
        } else if (product.isPending()) {
            statusColor = vh.pendingColor;
            quantityColor = vh.pendingQuantityColor;
        } else if (product.isSkipped()) {
            statusColor = vh.skippedColor;
            quantityColor = vh.skippedQuantityColor;
        } else {
            statusColor = vh.notPickedColor;
            quantityColor = vh.inactiveQuantityColor;
        }

        Utils.setBackground(vh.status, statusColor);
        // Every row's background is set here on each bind, so a recycled row that was selected
        // does not keep the active look.
        Utils.setBackground(vh.productListItem, ContextCompat.getDrawable(context, (selectedProductId != null && product.getId() == selectedProductId) ? R.drawable.product_list_item_active : R.drawable.rounded_corners_white));
        vh.itemQuantity.setTextColor(quantityColor);
        convertView.invalidate();

        vh.productSubstitution.setVisibility((product.isSubstituted() && !product.hasFreePickedItems()) ? View.VISIBLE : View.GONE);
        vh.productDetached.setVisibility(product.isSealIgnored() ? View.VISIBLE : View.GONE);

        // Hide substitution and detached boxes if there are no alerts
        ViewGroup.LayoutParams layoutParams = vh.status.getLayoutParams();
        int vis;
        // The footer and the taller status strip are shown when the product has a substitution
        // without free-picked items or has its seal ignored; otherwise the strip uses the small
        // height so its size matches the content.
        if((product.isSubstituted() && !product.hasFreePickedItems()) || product.isSealIgnored()) {
            vis = View.VISIBLE;
            layoutParams.height = Math.round(vh.heightBig);
        } else {
            vis = View.GONE;
            layoutParams.height = Math.round(vh.heightSmall);
        }
        vh.productListFooter.setVisibility(vis);
        vh.status.setLayoutParams(layoutParams);
        vh.footerDivider.setVisibility(((product.isSubstituted() && !product.hasFreePickedItems()) || product.isSealIgnored()) ? View.VISIBLE : View.GONE);

        if(isRound){
            // The order id is cleared first so that if the lookup below throws, the row does not
            // keep the id of the product it showed before.
            vh.orderId.setText("");
            try {
                // The order is treated as a Round here; a product with a basket uses that basket's
                // position, otherwise the position found through its order.
                Order orderById = ((Round)order).getOrderById(product.getOrder());
                Integer basketPos = product.hasBasket() ?
                        ((Round)order).getBasketPosition(product.getBasket()) :
                        ((Round)order).getBasketPositionByOrder(product.getOrder());

                // Basket positions are shown one-based: position 0 appears as 1, and a missing
                // position shows a dash.
                vh.productListItemRoundBasket.setText(basketPos != null ? (basketPos + 1) + "" : "-");
                vh.orderId.setText(orderById.getVtexId());
            }catch (NullPointerException | Resources.NotFoundException ignored){}
        } else {
            vh.productListSubstitutionText.setText(product.getSubstitutionName());
        }

        // A kit takes precedence over free picking; with neither, a null drawable clears any icon
        // left by a recycled row.
        Drawable productIcon = null;
        if (product.isKit()) {
            productIcon = vh.kitIcon;
        } else if (product.hasFreePickedItems()) {
            productIcon = vh.freePickingIcon;
        }
        Utils.setBackground(vh.productIcon, productIcon);

        Drawable productTypeIcon = null;
        // Fractionable takes precedence over weighable, and null clears the icon in the same way.
        if(product.isFractionable()){
            productTypeIcon = vh.fractionableIcon;
        } else if(product.isWeighable()){
            productTypeIcon = vh.weighableIcon;
        }
        Utils.setBackground(vh.productTypeIcon, productTypeIcon);

        // Both branches load into the image view, so a recycled row does not keep the previous
        // product's picture; a failed remote load falls back to the same placeholder.
        if (product.hasImage()) {
            Picasso.get()
                    .load(product.getImage())
                    .error(R.drawable.img_not_available_small)
                    .into(vh.productImage);
        } else {
            Picasso.get()
                    .load(R.drawable.img_not_available_small)
                    .into(vh.productImage);
        }


        return convertView;
    }

    /**
     * Selects the first product in the list, so the list must hold at least one element.
     */
    public void updateProducts(LinkedList<Product> _products) {
        updateProducts(_products, _products.get(0).getId());
    }

    /**
     * The full list is replaced, the filter reapplied and the list view notified, in that order,
     * so getCount and getView see the new data.
     */
    public void updateProducts(LinkedList<Product> _products, Integer _selectedProductId) {
        products.clear();
        products.addAll(_products);
        selectedProductId = _selectedProductId;
        setFilteredProducts();
        notifyDataSetChanged();
    }

    public void setKitQuantity(int _kitQuantity) {
        kitQuantity = _kitQuantity;
    }

    private void setFilteredProducts() {
        filteredProducts.clear();
        for (Product product : products) {
            // Keeps every product when filterPicked is off; otherwise keeps only products that are
            // neither picked (checked with the true argument) nor have free-picked items.
            if (!filterPicked || !product.isPicked(true) && !product.hasFreePickedItems()) {
                filteredProducts.add(product);
            }
        }
    }

    /**
     * Caches the views and resources of one row so that getView only binds data on recycled rows.
     */
    static class ViewHolder {
        TextView productTitle;
        TextView productRefId;
        TextView itemQuantity;
        TextView productListSubstitutionText;
        TextView orderId;
        ImageView productImage;
        ImageView productIcon;
        ImageView productTypeIcon;
        LinearLayout productSubstitution;
        LinearLayout productDetached;
        View status;

        LinearLayout productListFooter;
        View footerDivider;
        Drawable pickedColor;
        Drawable substitutedColor;
        Drawable skippedColor;
        Drawable pendingColor;
        Drawable notPickedColor;
        int inactiveQuantityColor;
        int activeQuantityColor;
        int skippedQuantityColor;
        int pendingQuantityColor;
        float heightBig;
        float heightSmall;
        Drawable freePickingIcon;
        Drawable kitIcon;
        Drawable substituteIcon;
        Drawable weighableIcon;
        Drawable fractionableIcon;
        LinearLayout productListItem;

        //Round
        TextView productListItemRoundBasket;
    }
}
