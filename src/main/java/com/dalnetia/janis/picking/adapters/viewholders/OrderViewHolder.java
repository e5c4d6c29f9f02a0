/*
 * Binds a full order row on top of the shared base holder. This adds the weighable, frozen and
 * fresh counts, substitution text, shipping icon and label, an optional shipping date and store
 * name, a pending-basket flag and a prime brand icon. Many parts are switched by boolean flags
 * read from the Client through call. bindView first resets icons and text colours to grey through
 * setDefaultColorsItemOrder and only then switches on the active versions, so a reused holder does
 * not keep the previous order's icons. The constructor tags the root with this holder and type 0,
 * so code holding only the view can get the holder back.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.utils.Utils;

public class OrderViewHolder extends BaseOrderViewHolder {

    private final LinearLayout orderWeighableWrapper, orderFrozenWrapper, substitutionWrapper, orderFreshWrapper, orderShippingWrapper;
    private final LinearLayout shippingDateWrapper;
    private final LinearLayout orderItemTimeLayout;
    private final ImageView orderItemFreshIcon, orderItemWeighableIcon, orderItemFrozenIcon,
            orderShippingIcon, brandIcon, orderItemSubstitutionIcon,
            orderItemIcon, storeNameIcon;
    private final TextView orderWeighableValueTextView, orderFrozenValueTextView, orderFreshValueTextView,
            orderSubstitutionTextView, orderShippingTextView, orderTimeTextView, shippingEstimateDateTextView,
            storeNameTextView, pendingBasketFlagTextView;

    private final LinearLayout storeNameLayout;

    public OrderViewHolder(Context context) {
        super(context, R.layout.sublayout_order_item, R.id.sublayout_order_info_layout, R.id.sublayout_order_more_info, R.id.sublayout_order_more_info_layout);
        
        orderWeighableWrapper = (LinearLayout) itemView.findViewById(R.id.orderWeighableWrapper);
        orderFrozenWrapper = (LinearLayout) itemView.findViewById(R.id.orderFrozenWrapper);
        substitutionWrapper = (LinearLayout) itemView.findViewById(R.id.substitutionWrapper);
        orderFreshWrapper = (LinearLayout) itemView.findViewById(R.id.orderFreshWrapper);
        orderShippingWrapper = (LinearLayout) itemView.findViewById(R.id.shippingWrapper);
        shippingDateWrapper = (LinearLayout) itemView.findViewById(R.id.shippingDateWrapper);
        shippingEstimateDateTextView = (TextView) itemView.findViewById(R.id.shippingEstimateDate);
        orderWeighableValueTextView = (TextView) itemView.findViewById(R.id.orderWeighableValue);
        orderFrozenValueTextView = (TextView) itemView.findViewById(R.id.orderFrozenValue);
        orderFreshValueTextView = (TextView) itemView.findViewById(R.id.orderFreshValue);
        orderSubstitutionTextView = (TextView) itemView.findViewById(R.id.orderSubstitution);
        orderShippingTextView = (TextView) itemView.findViewById(R.id.orderShipping);
        orderItemIcon = (ImageView) itemView.findViewById(R.id.orderItemIcon);
        orderItemFreshIcon = (ImageView) itemView.findViewById(R.id.orderItemFreshIcon);
        orderItemWeighableIcon = (ImageView) itemView.findViewById(R.id.orderItemWeighableIcon);
        orderItemFrozenIcon = (ImageView) itemView.findViewById(R.id.orderItemFrozenIcon);
        orderItemSubstitutionIcon = (ImageView) itemView.findViewById(R.id.orderItemSubstitutionIcon);
        orderShippingIcon = (ImageView) itemView.findViewById(R.id.orderItemShippingIcon);
        orderTimeTextView = (TextView) itemView.findViewById(R.id.orderTime);
        storeNameTextView = (TextView) itemView.findViewById(R.id.storeName);
        storeNameIcon = (ImageView) itemView.findViewById(R.id.orderItemStoreNameIcon);
        storeNameLayout = (LinearLayout) itemView.findViewById(R.id.storeNameWrapper);
        orderItemTimeLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_orderItem);
        pendingBasketFlagTextView = (TextView) itemView.findViewById(R.id.pendingBasketFlag);
        brandIcon = (ImageView) itemView.findViewById(R.id.brandIcon);

        itemView.setTag(R.id.TAG_VIEW_HOLDER,this);
        itemView.setTag(R.id.TAG_VIEW_HOLDER_TYPE, 0);
    }

    @Override
    public void bindView(BaseOrder baseOrder, Client client) {
        super.bindView(baseOrder, client);
        // The cast requires that callers pass an Order to this holder.
        Order order = (Order) baseOrder;
        boolean isPrePickingRound = order.isPrePickingRound();
        // Grey comes first because the branches below only switch icons to their active form and
        // never back.
        setDefaultColorsItemOrder();

        if (!order.isActive()) {
            orderSubstitutionTextView.setTextColor(greyColor);
            Utils.setBackground(orderItemIcon, ContextCompat.getDrawable(context, R.drawable.icn_order_grey));
        } else {
            orderSubstitutionTextView.setTextColor(primaryColor);
            Utils.setBackground(orderItemIcon, ContextCompat.getDrawable(context,
                    order.isRepicking() ? R.drawable.icn_order_repicking : R.drawable.icn_order_dark));
            // With quantities hidden, only categories with a non-zero count get the active icon,
            // so the icon alone shows whether the order contains that category. With quantities
            // shown, all three icons are active and the numbers carry the counts.
            if ((boolean)client.call("isHideQuantitiesItemsOrder")) {
                if (order.getWeighable() != 0 ) {
                    Utils.setBackground(orderItemWeighableIcon, ContextCompat.getDrawable(context, R.drawable.icn_balance_on));
                }
                if (order.getFrozen() != 0 ) {
                    Utils.setBackground(orderItemFrozenIcon, ContextCompat.getDrawable(context, R.drawable.icn_frozen_on));
                }
                if (order.getFresh() != 0) {
                    Utils.setBackground(orderItemFreshIcon, ContextCompat.getDrawable(context, R.drawable.icn_fresh_on));
                }
            } else {
                Utils.setBackground(orderItemFreshIcon, ContextCompat.getDrawable(context, R.drawable.icn_fresh_on));
                Utils.setBackground(orderItemWeighableIcon, ContextCompat.getDrawable(context, R.drawable.icn_balance_on));
                Utils.setBackground(orderItemFrozenIcon, ContextCompat.getDrawable(context, R.drawable.icn_frozen_on));
            }
        }
        // The substitution icon is the same for active and inactive orders.
        Utils.setBackground(orderItemSubstitutionIcon, ContextCompat.getDrawable(context, R.drawable.icn_subtitute));

        boolean shippingDateEnabled = (boolean)client.call("isShippingDateEnabled");
        // Hidden by default; shown only when the flag is on and a date string could be built.
        shippingDateWrapper.setVisibility(View.GONE);
        if (shippingDateEnabled) {
            String strDate = Utils.buildShippingDateString(context, order);
            if (strDate != null) {
                shippingDateWrapper.setVisibility(View.VISIBLE);
                shippingEstimateDateTextView.setText(strDate);
            }
        }

        // Each category wrapper depends on the client supporting that category and is always
        // hidden for pre-picking rounds.
        orderWeighableWrapper.setVisibility(((boolean)client.call("hasWeighable")) && !isPrePickingRound ? View.VISIBLE : View.GONE);
        orderFreshWrapper.setVisibility(((boolean)client.call("hasFresh")) && !isPrePickingRound ? View.VISIBLE : View.GONE);
        orderFrozenWrapper.setVisibility(((boolean)client.call("hasFrozen")) && !isPrePickingRound ? View.VISIBLE : View.GONE);
        substitutionWrapper.setVisibility(!order.hasSubstitutionNotAvailable() ? View.GONE : View.VISIBLE);
        boolean hideTime = (boolean)client.call("isHideTimeItemsOrder");
        if(hideTime){
            orderItemTimeLayout.setVisibility(View.GONE);
        } else{
            orderItemTimeLayout.setVisibility(View.VISIBLE);
        }

        boolean hideItemQuantity = (boolean)client.call("isHideQuantitiesItemsOrder");

        // When hidden, the count views are only set to GONE and keep their old text; otherwise
        // each count is written as its string value.
        if(hideItemQuantity){
            orderWeighableValueTextView.setVisibility(View.GONE);
            orderFrozenValueTextView.setVisibility(View.GONE);
            orderFreshValueTextView.setVisibility(View.GONE);
        }else{
            orderWeighableValueTextView.setVisibility(View.VISIBLE);
            orderFrozenValueTextView.setVisibility(View.VISIBLE);
            orderFreshValueTextView.setVisibility(View.VISIBLE);

            orderWeighableValueTextView.setText(String.valueOf(order.getWeighable()));
            orderFrozenValueTextView.setText(String.valueOf(order.getFrozen()));
            orderFreshValueTextView.setText(String.valueOf(order.getFresh()));
        }

        // Shown when hasSubstitutionNotAvailable is false, the same case in which the text below
        // is filled.
        substitutionWrapper.setVisibility(order.hasSubstitutionNotAvailable() ? View.GONE : View.VISIBLE);

        // The order's own substitution name takes priority; when it is empty, the client supplies
        // a text for this order.
        if (!order.hasSubstitutionNotAvailable()) {
            String substitutions = order.getSubstitutionName();
            orderSubstitutionTextView.setText(Utils.isEmpty(substitutions)
                    ? (String)client.call("getSubstitutionText", order)
                    : substitutions);
        }

        String shippingText = order.getShipping();

        // An empty shipping text hides the wrapper and also clears the label, so a reused holder
        // shows no old value.
        orderShippingWrapper.setVisibility(Utils.isEmpty(shippingText) ? View.GONE : View.VISIBLE);
        orderShippingTextView.setText(Utils.isEmpty(shippingText) ? "" : shippingText);

        int resourceIcon;
        // Icon chosen in priority order: pickit, then store, then drive, with the truck as the
        // fallback. The icon is disabled below for inactive orders.
        if (order.hasPickitShipping()) {
            resourceIcon = R.drawable.selector_icn_pickit;
        } else if (order.hasStoreShippingType()) {
            resourceIcon = R.drawable.selector_icn_store;
        } else if (order.hasDriveShippingType()) {
            resourceIcon = R.drawable.selector_icn_car;
        } else {
            resourceIcon = R.drawable.selector_icn_truck;
        }

        Utils.setBackground(orderShippingIcon, ContextCompat.getDrawable(context, resourceIcon));
        orderShippingIcon.setEnabled(order.isActive());

        storeNameIcon.setEnabled(order.isActive());

        // The flag shows for orders in either of the two completion statuses.
        boolean pendingBasketFlag = order.getStatus() == Order.PENDING_COMPLETION ||
                                    order.getStatus() == Order.PICKING_COMPLETION;
        pendingBasketFlagTextView.setVisibility(pendingBasketFlag ? View.VISIBLE : View.GONE);

        boolean isShowStoreName = (boolean)client.call("displayStoreName");

        // When the flag is off, this method leaves the store name wrapper and its text untouched.
        if (isShowStoreName) {
            storeNameLayout.setVisibility(View.VISIBLE);
            storeNameTextView.setText(order.getStoreName());
        }

        // The brand icon is set whenever it is shown and hidden otherwise, so a reused holder
        // never keeps it by mistake.
        if(baseOrder.isPrime()){
            brandIcon.setImageResource(R.drawable.ic_prime_logo);
            brandIcon.setVisibility(View.VISIBLE);
        }else{
            brandIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Grey baseline for the item count, the time, the three count texts and the category icons.
     * Only the icons are switched to active later; these texts stay grey.
     */
    private void setDefaultColorsItemOrder(){
        orderItems.setTextColor(greyColor);
        orderTimeTextView.setTextColor(greyColor);
        orderWeighableValueTextView.setTextColor(greyColor);
        orderFrozenValueTextView.setTextColor(greyColor);
        orderFreshValueTextView.setTextColor(greyColor);
        Utils.setBackground(orderItemFreshIcon, ContextCompat.getDrawable(context, R.drawable.icn_fresh_grey));
        Utils.setBackground(orderItemWeighableIcon, ContextCompat.getDrawable(context, R.drawable.icn_balance_grey));
        Utils.setBackground(orderItemFrozenIcon, ContextCompat.getDrawable(context, R.drawable.icn_frozen_grey));
    }
}
