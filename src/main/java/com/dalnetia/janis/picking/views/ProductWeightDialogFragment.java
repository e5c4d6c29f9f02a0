/*
 * Warns that a weighed product's weight differs from what was expected, showing either the excess
 * or the missing section with a preformatted difference string. The values come from setData
 * before the dialog is shown. They are saved in onSaveInstanceState and read back in
 * onCreateDialog, so a recreated fragment shows the same section. The host Activity must implement
 * ProductWeightDialogListener, and continue notifies it before closing.
 */
package com.dalnetia.janis.picking.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;

public class ProductWeightDialogFragment extends DialogFragment implements View.OnClickListener{

    public static final String TAG = "ProductWeightDialogFragment";

    private static final String STATE_IS_EXCESS = "isExcess";
    private static final String STATE_WEIGHT_DIFF = "weightDiff";

    /**
     * Chooses which section is shown: true keeps the excess section, false keeps the missing one.
     */
    private boolean isExcess;
    private String weightDiff;

    private ProductWeightDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored values replace the defaults after recreation, when setData has not been called
        // on the new instance.
        if (savedInstanceState != null) {
            isExcess = savedInstanceState.getBoolean(STATE_IS_EXCESS);
            weightDiff = savedInstanceState.getString(STATE_WEIGHT_DIFF);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootLayout = inflater.inflate(R.layout.product_weight_dialog_layout, null);

        // Exactly one wrapper is hidden and the difference text goes into the one that remains.
        if(isExcess){
            rootLayout.findViewById(R.id.product_weight_missing_wrapper).setVisibility(View.GONE);
            ((TextView) rootLayout.findViewById(R.id.product_weight_excess_text)).setText(weightDiff);
        } else {
            rootLayout.findViewById(R.id.product_weight_excess_wrapper).setVisibility(View.GONE);
            ((TextView) rootLayout.findViewById(R.id.product_weight_missing_text)).setText(weightDiff);
        }

        rootLayout.findViewById(R.id.product_weight_cancel).setOnClickListener(this);
        rootLayout.findViewById(R.id.product_weight_continue).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootLayout);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener. Otherwise the cast fails and is rethrown with
            // a message naming the context.
            listener = (ProductWeightDialogListener) context;
        } catch (ClassCastException cce){
            throw new ClassCastException(context.toString() + " must implement ProductWeightDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_EXCESS, isExcess);
        outState.putString(STATE_WEIGHT_DIFF, weightDiff);
    }

    public void setData(String weightDiff, boolean isExcess){
        this.weightDiff = weightDiff;
        this.isExcess = isExcess;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // There is no break here: continue notifies the listener and then falls through to
            // dismiss. Cancel only dismisses.
            case R.id.product_weight_continue:
                listener.onContinueClicked();
            case R.id.product_weight_cancel:
                dismiss();
                break;
        }
    }


    public interface ProductWeightDialogListener{
        void onContinueClicked();
    }
}
