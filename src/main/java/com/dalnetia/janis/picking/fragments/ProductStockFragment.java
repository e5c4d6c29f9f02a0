/*
 * Shows a product's stock as a label plus a coloured count capsule, with three bands: none, low
 * and high. onCreateView finds the views and draws the current value. setCurrentProductStock
 * stores a new value and redraws only if a view exists; otherwise the next onCreateView draws it.
 */
package com.dalnetia.janis.picking.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;

public class ProductStockFragment extends Fragment {

    // Componentes
    private LinearLayout stockView;
    private TextView stockViewText;
    private TextView stockViewCount;

    /**
     * Defaults to 0, so the "no stock" band shows until a value is set.
     */
    private int stock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_product_stock, container, false);

        stockView = view.findViewById(R.id.productStock);
        stockViewText = view.findViewById(R.id.productStockText);
        stockViewCount = view.findViewById(R.id.productStockCount);

        handleStock();

        return view;
    }

    /**
     * The Integer is unboxed into the int field, so a null argument throws NullPointerException.
     */
    public void setCurrentProductStock(Integer stock) {
        this.stock = stock;
        // handleStock touches the views, which exist only after onCreateView; before that, the
        // stored value is drawn when the view is created.
        if (getView() != null) {
            handleStock();
        }
    }

    public void handleStock() {
        int color;
        // Zero or negative, e.g. 0 or -3: the label reads noStock and the count is hidden.
        if (stock <= 0) {
            stockViewText.setText(getResources().getString(R.string.noStock));
            color = ContextCompat.getColor(getContext(), R.color.stockEmpty);
            stockViewCount.setVisibility(View.GONE);
        } else {
            stockViewText.setText(getResources().getString(R.string.stock));
            // 1 to 100 shows the number itself, e.g. 42 with the low-stock capsule; above 100,
            // e.g. 150, shows the stockHigh string instead of the number.
            if (stock <= 100) {
                color = ContextCompat.getColor(getContext(), R.color.stockLow);
                stockViewCount.setText(String.valueOf(stock));
                stockViewCount.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.capsule_borders_low_stock));
            } else {
                color = ContextCompat.getColor(getContext(), R.color.stockHigh);
                stockViewCount.setText(getResources().getString(R.string.stockHigh));
                stockViewCount.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.capsule_borders_high_stock));
            }
            stockViewCount.setVisibility(View.VISIBLE);
            stockViewCount.setTextColor(color);
        }
        // The label takes the band's colour in all three cases; the count shares it only when
        // visible.
        stockViewText.setTextColor(color);
    }
}
