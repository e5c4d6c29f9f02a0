/*
 * Shows the running weight and price of a weighable product picked in free picking, coloured green
 * while within the product's total and red once above it. setData hides the whole view for
 * products that are not weighable or when less than 90% of the total has been picked, and shows it
 * otherwise.
 */
package com.dalnetia.janis.picking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;

import java.text.DecimalFormat;

public class WeighableFreePickingTotalsInfo extends RelativeLayout {

    public WeighableFreePickingTotalsInfo(Context context) {
        this(context, null);
    }

    public WeighableFreePickingTotalsInfo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeighableFreePickingTotalsInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.weighable_free_picking_totals_info, this);

        accumulatedWeightView = findViewById(R.id.freePickingAccumulatedWeight);
        accumulatedPriceView = findViewById(R.id.freePickingAccumulatedPrice);
    }

    public void setData(Product product) {
        double accumulatedWeight = product.getFreePickingItemsTotalQuantity();
        double totalWeight = product.getTotalQuantity();

        // E.g. with a total of 2.0, an accumulated 1.7 is below 1.8 and hides the view, 1.9 shows
        // it in green and 2.1 shows it in red.
        if (!product.isWeighable() || accumulatedWeight < totalWeight * .9d) {
            setVisibility(GONE);
            return;
        }

        int color;
        int borderRes;
        int bkgRes;

        if (accumulatedWeight <= totalWeight) {
            color = ContextCompat.getColor(getContext(), R.color.picked);
            borderRes = R.drawable.border_top_green;
            bkgRes = R.drawable.border_green_rounded_corners;
        } else {
            color = ContextCompat.getColor(getContext(), R.color.batteryLow);
            borderRes = R.drawable.border_top_red;
            bkgRes = R.drawable.border_red_rounded_corners;
        }

        setBackgroundResource(borderRes);
        // Setting a background resource can replace the view's padding with the drawable's own, so
        // the current padding is saved first and restored right after.
        int[] padding = new int[] {
            accumulatedWeightView.getPaddingLeft(),
            accumulatedWeightView.getPaddingTop(),
            accumulatedWeightView.getPaddingRight(),
            accumulatedWeightView.getPaddingBottom(),
        };
        accumulatedWeightView.setBackgroundResource(bkgRes);
        accumulatedWeightView.setPadding(padding[0], padding[1], padding[2], padding[3]);
        accumulatedWeightView.setTextColor(color);
        accumulatedWeightView.setText(
            getContext()
                .getString(
                    R.string.total_weight,
                    new DecimalFormat("#.##").format(accumulatedWeight),
                    product.getMeasurementUnit()
                )
        );

        accumulatedPriceView.setTextColor(color);
        accumulatedPriceView.setText(
            getContext()
                .getString(
                    R.string.price2,
                    product.getFreePickingItemsTotalPrice()
                )
        );

        // Needed because an earlier call may have set the view to GONE.
        setVisibility(VISIBLE);
    }

    private TextView accumulatedWeightView;
    private TextView accumulatedPriceView;
}
