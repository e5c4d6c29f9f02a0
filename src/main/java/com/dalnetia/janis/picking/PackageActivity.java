/*
 * Edits a package's quantity. The package is read from the launching intent, and its name,
 * quantity and picking group names are shown. The quantity dialog opens at once on first creation
 * and again on each tap. The number the dialog returns is written into the package, which is then
 * sent back as the activity result before the screen finishes.
 */
package com.dalnetia.janis.picking;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalnetia.janis.picking.models.Package;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.SelectedPackageItem;

/**
 * Package editor started by Picked with the package under "package_key". It shows the package and
 * its picking groups, asks for the quantity, and hands the package back under "quantity_result".
 * Back leaves without a result.
 */
public class PackageActivity extends BaseActivity implements QuantityInputDialogFragment.Listener {

    private Package pkg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The extra must be present, because every line below reads pkg.
        pkg = (Package) getIntent().getSerializableExtra("package_key");

        SelectedPackageItem packageItem = findViewById(R.id.package_item);
        packageItem.setTitle(pkg.getName());
        packageItem.setQuantity(pkg.getQty());
        packageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuantityInputDialog();
            }
        });
        ((TextView) findViewById(R.id.package_picking_groups))
                .setText(TextUtils.join(", ", pkg.getPickingGroupNameList()));

        // Only on first creation. After a recreation the fragment manager restores a dialog that
        // was showing, and opening another here would stack a second one.
        if (savedInstanceState == null) {
            showQuantityInputDialog();
        }
    }

    private void showQuantityInputDialog() {
        QuantityInputDialogFragment quantityDialog = new QuantityInputDialogFragment();
        // Starts from the current quantity, so confirming without a change returns the same value.
        quantityDialog.setInitialQuantity(pkg.getQty());
        quantityDialog.setListener(this);
        quantityDialog.show(getSupportFragmentManager(), QuantityInputDialogFragment.TAG);
    }

    @Override
    public void onQuantityInputButtonClicked(int number) {
        // The same deserialized object is changed and sent back whole, with its name and groups
        // included.
        pkg.setQty(number);
        setResult(RESULT_OK, new Intent().putExtra("quantity_result", pkg));
        finish();
    }
}
