/*
 * Asks the user to choose a warehouse name from a spinner and type a location for one product,
 * whose name and image are shown. setWarehouseNames and setProduct must be called before the
 * dialog is created, because onCreateDialog reads both. The confirm button stays disabled until a
 * real name is chosen and the location text is non-empty, and each selection or edit checks this
 * again. Confirming passes name, location and product to the Listener; closing the dialog any
 * other way reports a dismissal instead.
 */
package com.dalnetia.janis.picking.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WarehouseInputDialog extends DialogFragment implements AdapterView.OnItemSelectedListener,
        TextWatcher, View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.warehouse_input_dialog, null);

        Spinner spinner = dialogView.findViewById(R.id.warehouse_name_spinner);
        locationEditText = dialogView.findViewById(R.id.warehouse_location_input);
        confirmButton = dialogView.findViewById(R.id.warehouse_name_location_confirm_button);

        // Index 0 holds the label added by setWarehouseNames, so the adapter makes it unselectable
        // in the drop-down and draws it grey as a hint.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                warehouseNames) {

            @Override
            public boolean isEnabled(int position) {
                // disable first item
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownView = super.getDropDownView(position, convertView, parent);
                // The cast holds because simple_spinner_item is a single TextView.
                TextView tv = (TextView) dropDownView;
                tv.setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
                return dropDownView;
            }
        };
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        locationEditText.addTextChangedListener(this);

        // Starts disabled because the spinner opens on the label at index 0, which leaves
        // selectedName null.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);

        TextView productName = dialogView.findViewById(R.id.warehouse_input_product_name);
        productName.setText(product.getName());

        ImageView productImage = dialogView.findViewById(R.id.warehouse_input_product_image);
        // Loads the image asynchronously and shows the img_not_available drawable if loading
        // fails.
        Picasso.get()
                .load(product.getImage())
                .error(R.drawable.img_not_available)
                .into(productImage);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onClick sets inputWasConfirmed before calling dismiss, so a confirmed dialog does not
        // also report a dismissal, while a back press reports it.
        if (!inputWasConfirmed)
            listener.onWarehouseInputDismissed();
        super.onDismiss(dialog);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWarehouseNames(String labelText, @NonNull ArrayList<String> warehouseNames) {
        // Copies the list so adding the label leaves the caller's list unchanged; e.g. ["A","B"]
        // with label "Choose" becomes ["Choose","A","B"].
        this.warehouseNames = new ArrayList<>(warehouseNames);
        this.warehouseNames.add(0, labelText);
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    private void enableButton() {
        boolean enable = true;
        // Both a chosen name and location text that Utils.isEmpty does not reject are required.
        if (selectedName == null || Utils.isEmpty(locationEditText.getText().toString()))
            enable = false;
        confirmButton.setEnabled(enable);
    }

    private ArrayList<String> warehouseNames;
    private EditText locationEditText;
    private Button confirmButton;
    private Listener listener;
    private String selectedName;
    private Product product;
    private boolean inputWasConfirmed = false;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the label and is ignored, including the spinner's first selection; once a
        // name is chosen, selectedName is never set back to null.
        if (position > 0) {
            // the hint label occupies index 0 of the list, so positions map directly
            selectedName = warehouseNames.get(position);
            enableButton();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Checking again after every edit means clearing the location disables the button again.
        enableButton();
    }

    @Override
    public void onClick(View v) {
        inputWasConfirmed = true;
        listener.onWarehouseConfirmed(selectedName, locationEditText.getText().toString(), product);
        dismiss();
    }

    public interface Listener {
        void onWarehouseConfirmed(String name, String location, Product product);
        void onWarehouseInputDismissed();
    }
}
