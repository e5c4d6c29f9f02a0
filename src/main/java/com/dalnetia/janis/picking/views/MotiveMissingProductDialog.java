/*
 * Lets the user pick from a spinner the reason a product is missing, then confirm it.
 * setMotivesMissingProduct must run before the dialog is created; it puts a prompt at index 0,
 * which the dropdown shows greyed out and does not allow to be chosen. The confirm button stays
 * disabled until a real reason is selected. onClick then passes that reason to the listener and
 * dismisses the dialog. The list, prompt included, survives recreation through the saved state.
 */
package com.dalnetia.janis.picking.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;

import java.util.ArrayList;

public class MotiveMissingProductDialog extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    public interface Listener{
        void onMotiveOfMissingProductConfirmed(String selectedMotive);
    }

    private static final String STATE_MOTIVES = "motivesMissingProduct";

    private Listener listener;
    private ArrayList<String> motivesMissingProduct;
    private String selectedMotive;
    private Button confirmButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is restored only when the field is empty, so it does not replace a list the
        // caller has already set; the restored list already holds the prompt.
        if (savedInstanceState != null && motivesMissingProduct == null) {
            motivesMissingProduct = savedInstanceState.getStringArrayList(STATE_MOTIVES);
        }
        // Listener lookup order: first one set with setListener, then the parent fragment, then
        // the activity.
        if (listener == null && getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        } else if (listener == null && getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.motive_missing_product_dialog,null);
        Spinner spinner = v.findViewById(R.id.motive_missing_product_spinner);
        confirmButton = v.findViewById(R.id.motive_missing_product_confirm_button);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, motivesMissingProduct){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }

            @Override
            public boolean isEnabled(int position){
                // Disabling index 0 keeps the prompt from being chosen from the dropdown.
                return position != 0;
            }
        };


        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(this);

        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_MOTIVES, motivesMissingProduct);
    }

    private void enableConfirmButton() {
        // Called only after a real reason has been chosen, so in practice it enables the button.
        confirmButton.setEnabled(this.selectedMotive != null);
    }

    public void setListener(Listener value) {
        this.listener = value;
    }

    public void setMotivesMissingProduct(String infoMissingMotiveText, ArrayList<String> motivesMissingProduct) {
        // The caller's list is copied, so adding the prompt does not change it; for example,
        // ["Broken", "Expired"] becomes [prompt, "Broken", "Expired"].
        this.motivesMissingProduct = new ArrayList<>(motivesMissingProduct);
        this.motivesMissingProduct.add(0, infoMissingMotiveText);
    }

    @Override
    public void onClick(View view) {
        // The listener is either set by the caller or taken from the hosting fragment or activity.
        if (listener != null) {
            listener.onMotiveOfMissingProductConfirmed(this.selectedMotive);
        }
        dismiss();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the prompt and the spinner's initial selection, so it is ignored and the
        // button stays disabled. Once a reason is chosen, the button stays enabled.
        if(position > 0){
            this.selectedMotive = this.motivesMissingProduct.get(position);
            enableConfirmButton();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
