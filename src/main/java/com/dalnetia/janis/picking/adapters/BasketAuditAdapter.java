/*
 * Renders the basket list of an audit screen as ListView rows, choosing one of two row layouts by
 * item class: DetachedBasket items get the detached layout, all others the regular basket layout.
 * Each new row gets a ViewHolder that caches its child views together with every drawable and
 * colour the row may need, plus a map of six order colours. The row is then styled by basket
 * status: audited, pending audit, or anything else. updateBaskets only swaps the list reference,
 * so the caller has to trigger the redraw.
 */
package com.dalnetia.janis.picking.adapters;

import android.content.Context;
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
import com.dalnetia.janis.picking.models.Basket;
import com.dalnetia.janis.picking.models.DetachedBasket;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class BasketAuditAdapter extends BaseAdapter {
    /**
     * Tag values stored under TAG_VIEW_HOLDER_TYPE so that getView can tell which layout a
     * recycled row was built from.
     */
    private static final int TYPE_BASKET = 0;
    private static final int TYPE_DETACHED = 1;
    private Context context;
    private ArrayList<Basket> baskets;

    public BasketAuditAdapter(Context context, ArrayList<Basket> baskets) {
        this.context = context;
        this.baskets = baskets;
    }

    @Override
    public int getCount() {
        // instanceof is false for null, so a null list counts as zero rows.
        return baskets instanceof ArrayList ? baskets.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // getViewTypeCount is not overridden and BaseAdapter's default is 1, so ListView may hand
        // back a row of either layout; getView checks the stored type itself.
        return baskets.get(position) instanceof DetachedBasket ? TYPE_DETACHED : TYPE_BASKET;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    /**
     * Built once per inflated row; the resources are resolved at inflation so that rebinding only
     * assigns them.
     */
    static class ViewHolder {
        TextView basketCode;
        TextView basketPosition;
        TextView pickedProducts;
        ImageView orderIcon;
        ImageView auditItemDetachedIcon;
        LinearLayout basketQuantityWrapper;
        View orderColorLine;

        int textColorActive;
        int textColorPending;
        int textColorDisable;
        int textColorPrimary;

        Drawable orderIconPending;
        Drawable orderIconActive;
        Drawable orderIconDisabled;
        Drawable basketQuantity;
        Drawable basketQuantityOff;

        Drawable background;
        Drawable backgroundActive;

        Drawable detachedIconOn;
        Drawable detachedIconPending;

        HashMap<Integer, Integer> orderColor = new HashMap<>();
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int viewType = getItemViewType(position);

        // Every row made here has this tag set below, so the unboxing works; a row of the other
        // layout is dropped and a new one inflated.
        if (convertView != null && (int) convertView.getTag(R.id.TAG_VIEW_HOLDER_TYPE) != viewType) {
            convertView = null;
        }

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();

            // Only detached rows load the detached icons and find auditItemDetachedIcon; regular
            // rows leave those holder fields null.
            if (viewType == TYPE_DETACHED) {
                convertView = inflater.inflate(R.layout.detached_basket, null);

                holder.detachedIconOn = ContextCompat.getDrawable(context, R.drawable.icn_sueltos_check);
                holder.detachedIconPending = ContextCompat.getDrawable(context, R.drawable.icn_sueltos_dark);
                holder.auditItemDetachedIcon = convertView.findViewById(R.id.auditItemDetachedIcon);

            } else {
                convertView = inflater.inflate(R.layout.basket, null);
            }

            holder.basketCode = convertView.findViewById(R.id.basketCode);
            holder.basketPosition = convertView.findViewById(R.id.basketIndex);
            holder.pickedProducts = convertView.findViewById(R.id.basketPickedProducts);
            holder.orderIcon = convertView.findViewById(R.id.basketOrderIcon);
            holder.basketQuantityWrapper = convertView.findViewById(R.id.basketQuantityWrapper);
            holder.orderColorLine = convertView.findViewById(R.id.basketLineColor);
            holder.orderIconPending = ContextCompat.getDrawable(context, R.drawable.icn_order_dark_grey);
            holder.orderIconActive = ContextCompat.getDrawable(context, R.drawable.icn_order_blue);
            holder.orderIconDisabled = ContextCompat.getDrawable(context, R.drawable.icn_order_light_grey);
            holder.basketQuantity = ContextCompat.getDrawable(context, R.drawable.basket_quantity);
            holder.basketQuantityOff = ContextCompat.getDrawable(context, R.drawable.basket_quantity_off);
            holder.textColorActive = ContextCompat.getColor(context, R.color.basketTextActive);
            holder.textColorPending = ContextCompat.getColor(context, R.color.basketTextPending);
            holder.textColorDisable = ContextCompat.getColor(context, R.color.basketTextOff);
            holder.textColorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
            holder.background = ContextCompat.getDrawable(context, R.drawable.radius_white);
            holder.backgroundActive = ContextCompat.getDrawable(context, R.drawable.basket_active_border);

            // Reads colour resources basket_1 to basket_6 by name from the app package, keyed 1 to
            // 6; each of the six must exist.
            for (int i = 1; i <= 6; i++) {
                int colourResId = convertView.getResources().getIdentifier("basket_" + i, "color", context.getApplicationContext().getPackageName());
                holder.orderColor.put(i, ContextCompat.getColor(context, colourResId));
            }

            // The holder and its layout type are stored under separate tag keys so that the type
            // check above can run before the holder is used.
            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
            convertView.setTag(R.id.TAG_VIEW_HOLDER_TYPE, viewType);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        Basket b = baskets.get(position);

        // Only regular rows show a code and a 1-based index, so the row at position 0 reads "1.".
        if (viewType == TYPE_BASKET) {
            // Concatenating with "" passes a CharSequence, so the value is shown as text rather
            // than looked up as a string resource id.
            holder.basketCode.setText(b.getCode() + "");
            holder.basketPosition.setText((position + 1) + ".");
        }

        // get color from hashmap based on the order pos attribute of the basket
        Integer orderPos = b.getOrderPos();
        // orderPos is zero-based and the colour keys one-based: orderPos 0 gives basket_1 and
        // orderPos 5 gives basket_6. A null orderPos or a value of 6 or more leaves the line's
        // background as it was.
        if (orderPos != null && holder.orderColor.containsKey(orderPos + 1)) {
            Integer colorResId = holder.orderColor.get(orderPos + 1);
            holder.orderColorLine.setBackgroundColor(colorResId);
        }

        int status = b.getStatus();
        holder.pickedProducts.setText(b.getPickedProducts() + "");

        // Audited rows get the active border, the active icon and the active text colours;
        // detached rows swap in the checked detached icon.
        if (status == Basket.AUDITED) {
            Utils.setBackground(convertView, holder.backgroundActive);
            Utils.setBackground(holder.orderIcon, holder.orderIconActive);
            Utils.setBackground(holder.basketQuantityWrapper, holder.basketQuantity);

            if (viewType == TYPE_BASKET) {
                holder.basketCode.setTextColor(holder.textColorActive);
                holder.pickedProducts.setTextColor(holder.textColorPrimary);

            } else {
                Utils.setBackground(holder.auditItemDetachedIcon, holder.detachedIconOn);
                holder.basketPosition.setTextColor(holder.textColorActive);
            }

            holder.basketPosition.setTextColor(holder.textColorActive);

        } else if (status == Basket.PENDING_AUDIT) {
            // Pending rows use the plain background and pending colours but keep the normal
            // quantity badge.
            Utils.setBackground(convertView, holder.background);
            Utils.setBackground(holder.orderIcon, holder.orderIconPending);
            Utils.setBackground(holder.basketQuantityWrapper, holder.basketQuantity);
            if (viewType == TYPE_BASKET) {
                holder.basketCode.setTextColor(holder.textColorPending);
                holder.pickedProducts.setTextColor(holder.textColorPrimary);
            } else {
                Utils.setBackground(holder.auditItemDetachedIcon, holder.detachedIconPending);

            }
            holder.basketPosition.setTextColor(holder.textColorPrimary);

        } else {
            // Any other status is drawn as disabled: grey icon, the off quantity badge and
            // disabled text colours.
            Utils.setBackground(convertView, holder.background);
            Utils.setBackground(holder.orderIcon, holder.orderIconDisabled);
            Utils.setBackground(holder.basketQuantityWrapper, holder.basketQuantityOff);

            if (viewType == TYPE_BASKET) {
                holder.basketCode.setTextColor(holder.textColorDisable);
                holder.pickedProducts.setTextColor(holder.textColorDisable);
            } else {
                Utils.setBackground(holder.auditItemDetachedIcon, holder.detachedIconPending);
            }

            holder.basketPosition.setTextColor(holder.textColorPrimary);
        }

        // Stores the basket code on the row, where code holding the View can read it back.
        convertView.setTag(R.id.TAG_ITEM, b.getCode());

        return convertView;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so for the new list to show.
     */
    public void updateBaskets(ArrayList<Basket> baskets) {
        this.baskets = baskets;
    }
}
