/*
 * Builds one SelectedPackageItem per package, showing its name and quantity, and adds each one as
 * a child of this LinearLayout.
 */
package com.dalnetia.janis.picking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dalnetia.janis.picking.models.Package;

import java.util.List;

public class SelectedPackage extends LinearLayout {

    public SelectedPackage(Context context) {
        this(context, null);
    }

    public SelectedPackage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectedPackage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectedPackageList(List<Package> selectedPackageList) {
        // Each call appends after any children already present; an empty list adds nothing.
        for (Package p : selectedPackageList) {
            SelectedPackageItem item = new SelectedPackageItem(getContext());
            item.setTitle(p.getName());
            item.setQuantity(p.getQty());
            addView(item);
        }
    }
}
