/*
 * Shows one basket's summary, inflated from its own layout: code, position number, order id,
 * picked and total product counts, icons and a colour strip. Callers fill it through the setters,
 * and a click on the delete icon hands this view to the Listener set with setListener. Most
 * setters do nothing when their view is not in the inflated layout, while setBasketCode,
 * setIsLooseProduct and hideDeleteIcon use their views directly.
 */
package com.dalnetia.janis.picking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;

public class SublayoutBasket extends FrameLayout {

    public SublayoutBasket(Context context) {
        this(context, null);
    }

    public SublayoutBasket(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SublayoutBasket(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.sublayout_basket, this);

        numberPosition = findViewById(R.id.sublayout_basket_number_position);
        basketCode = findViewById(R.id.basketCode);
        orderId = findViewById(R.id.sublayout_basket_order_id);
        productsPicked = findViewById(R.id.sublayout_basket_picked_products_count);
        totalProducts = findViewById(R.id.sublayout_basket_total_products);
        basketIcon = findViewById(R.id.sublayout_basket_basket_icon);
        statusIcon = findViewById(R.id.sublayout_basket_status_icon);
        deleteIcon = findViewById(R.id.sublayout_basket_delete_icon);
        productCountBackground = findViewById(R.id.sublayout_basket_products_count_background);
        colorType = findViewById(R.id.sublayout_basket_color_type);

        // The listener receives this view itself so it can tell which basket to remove;
        // setListener must run before the icon can be clicked.
        deleteIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.removeBasket(SublayoutBasket.this);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNumberPosition(int orderNumber) {
        if (numberPosition != null) {
            // Shows the number followed by a dot, e.g. 3 becomes "3.".
            numberPosition.setText(orderNumber + ".");
        }
    }

    public void setBasketCode(String code) {
        basketCode.setText(code);
        // The code is also stored as this view's tag, so the view can be looked up by basket code.
        setTag(code);
    }

    public void setOrderId(long orderId) {
        if (this.orderId != null) {
            this.orderId.setText(String.valueOf(orderId));
        }
    }

    public void setColorType(int colorId) {
        if (colorType != null) {
            // colorId is used as a drawable or colour resource id, not as a colour value.
            colorType.setBackgroundResource(colorId);
        }
    }

    public void setTypeColor(int typeColor) {
        // Same effect as setColorType.
        setColorType(typeColor);
    }

    public void setProductsPickedCount(int count) {
        if (productsPicked != null) {
            productsPicked.setText(String.valueOf(count));
        }

        if (productCountBackground != null) {
            // Setting a picked count also makes the count background visible.
            productCountBackground.setVisibility(View.VISIBLE);
        }
    }

    public void setTotalProductsCount(int count) {
        if (totalProducts != null) {
            // Prefixes a slash, e.g. 12 becomes " / 12".
            totalProducts.setText(" / " + String.valueOf(count));
        }
    }

    public void setIsLooseProduct() {
        basketIcon.setImageResource(R.drawable.icn_loose_products_basket);
    }

    public void hideDeleteIcon() {
        if (statusIcon != null) {
            statusIcon.setVisibility(View.VISIBLE);
        }
        // GONE rather than INVISIBLE, so the delete icon stops taking layout space.
        deleteIcon.setVisibility(View.GONE);
    }

    private TextView numberPosition;
    private TextView basketCode;
    private TextView orderId;
    private TextView productsPicked;
    private TextView totalProducts;
    private ImageView basketIcon;
    private ImageView statusIcon;
    private ImageView deleteIcon;
    private LinearLayout productCountBackground;
    private String tag;
    private View colorType;
    private Listener listener;

    public interface Listener {
        void removeBasket(SublayoutBasket view);
    }
}
