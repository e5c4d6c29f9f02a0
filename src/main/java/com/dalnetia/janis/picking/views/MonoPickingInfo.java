/*
 * Summary panel for one picking that shows three counts: all products, weighable products and
 * fractionable products. fillInfo tallies these from a product list and passes each count to a
 * setter. Each setter writes the number and marks a view activated only while its count is
 * non-zero.
 */
package com.dalnetia.janis.picking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;

import java.util.List;

public class MonoPickingInfo extends LinearLayout {

    private TextView productText;
    private TextView weighableText;
    private TextView fractionatedText;

    public MonoPickingInfo(Context context) {
        this(context, null);
    }

    public MonoPickingInfo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonoPickingInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.mono_picking_layout, this);

        productText = (TextView) findViewById(R.id.mono_picking_products_number);
        weighableText = (TextView) findViewById(R.id.mono_picking_weighable_number);
        fractionatedText = (TextView) findViewById(R.id.mono_picking_fractionated_number);
    }

    public void setProductSize(int number) {
        productText.setText(String.valueOf(number));
        handleTextActivated(productText, number);
    }

    public void setWeighableSize(int number) {
        weighableText.setText(String.valueOf(number));
        // Here the activated state goes to the surrounding layout, not to the number text as it
        // does for products.
        handleTextActivated(findViewById(R.id.weighable_layout), number);
    }

    public void setFractionatedSize(int number) {
        fractionatedText.setText(String.valueOf(number));
        handleTextActivated(findViewById(R.id.fractionable_layout), number);
    }

    public void fillInfo(List<Product> products) {
        int productAmount = 0;
        int weighableAmount = 0;

        // A product that is both weighable and fractionable counts in both tallies; for example,
        // three products with one such item give 3, 1 and 1.
        for (Product product : products) {
            if (product.isWeighable())
                weighableAmount++;

            if (product.isFractionable())
                productAmount++;
        }

        setProductSize(products.size());
        setWeighableSize(weighableAmount);
        setFractionatedSize(productAmount);
    }

    private void handleTextActivated(View view, int productsRemaining) {
        // Zero means nothing of that kind remains, so the view is deactivated. Any other value,
        // negatives included, activates it.
        if (productsRemaining == 0)
            view.setActivated(false);
        else
            view.setActivated(true);
    }
}
