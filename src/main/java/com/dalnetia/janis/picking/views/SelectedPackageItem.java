/*
 * One row showing a package: it inflates its own layout into itself and offers setters that fill a
 * title text and a quantity text.
 */
package com.dalnetia.janis.picking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;

public class SelectedPackageItem extends LinearLayout {

    public SelectedPackageItem(Context context) {
        this(context, null);
    }

    public SelectedPackageItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectedPackageItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with this view as root attaches the layout's views as children, so the
        // findViewById calls below can find them.
        inflate(context, R.layout.selected_package_item, this);

        txtTitle = findViewById(R.id.selected_package_item_title);
        txtQuantity = findViewById(R.id.selected_package_item_quantity);
    }

    public void setTitle(String text) {
        // The package name goes in as the format argument of the selected_package string resource.
        txtTitle.setText(getContext().getString(R.string.selected_package, text));
    }

    public void setQuantity(int quantity) {
        txtQuantity.setText(Integer.toString(quantity));
    }

    private TextView txtTitle;
    private TextView txtQuantity;
}
