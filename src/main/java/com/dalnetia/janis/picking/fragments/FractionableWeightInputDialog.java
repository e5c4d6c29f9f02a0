/*
 * Weight dialog for fractionable products, which re-validates the typed weight after every edit.
 * The weight is checked against the per-unit share of the ordered weight: ordered weight divided
 * by ordered quantity. Weights above the threshold always block submission. Weights below it block
 * submission only when the active client does not allow them. Submit and dismiss each notify the
 * listener at most once.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.utils.Utils;

public class FractionableWeightInputDialog extends WeightInputDialog {

    private String pickedProductCode;
    /**
     * Read on every text change as the divisor for the per-unit weight, so it should be set before
     * input begins.
     */
    private int orderedQuantity;
    private boolean substituting;
    private Listener listener;

    public interface Listener {

        void onSubmitFractionableWeight(String weight, String pickedProductCode, boolean substituting);

        void onDismissFractionableWeightInputDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onDismissFractionableWeightInputDialog();
            // Clearing the listener stops repeat dismiss callbacks.
            listener = null;
        }
    }

    @Override
    protected void setOnTextChangedListener() {
        weightInputInKg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The key listener is re-applied on each change before the text is parsed.
                setInputDigitsKeyListener(editable);

                // A decimal comma is turned into a dot before the threshold checks. For example,
                // "1,25" is checked as "1.25".
                String weightText = convertDecimalCommaToDot(editable.toString());
                Client client = Utils.getActiveClient(getContext());
                boolean allowWeightBelowThreshold = (boolean) client.call("isAllowWeightBelowThreshold");

                int backgroundResource;
                boolean buttonEnabled = false;
                int textVisibility;
                // The comparison uses the per-unit weight. For an ordered weight of 3 across 3
                // units, the typed weight is compared with 1.
                if (Utils.weightIsAboveThreshold(weightText, orderedWeight / orderedQuantity, weightThresholdPercentage)) {
                    thresholdWarning.setText(R.string.exceeded_weight_threshold);
                    backgroundResource = R.drawable.round_corners_light_grey;
                    textVisibility = View.VISIBLE;
                } else if (Utils.weightIsBelowThreshold(weightText, orderedWeight / orderedQuantity, weightThresholdPercentage)
                        && !allowWeightBelowThreshold) {
                    thresholdWarning.setText(R.string.weight_below_threshold);
                    backgroundResource = R.drawable.round_corners_light_grey;
                    textVisibility = View.VISIBLE;
                } else {
                    backgroundResource = R.drawable.round_corners_light_grey;
                    textVisibility = View.GONE;
                    if (isValidWeight()) {
                        backgroundResource = R.drawable.round_corners_green;
                        buttonEnabled = true;
                    }
                }

                submitWeightButton.setEnabled(buttonEnabled);
                submitWeightButton.setBackground(ResourcesCompat.getDrawable(getResources(), backgroundResource, null));
                thresholdWarning.setVisibility(textVisibility);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onSubmitFractionableWeight(getRoundedWeightInput(), pickedProductCode, substituting);
            // The listener is cleared before dismiss(), so onDismiss finds it null and a submit is
            // not also reported as a dismissal.
            listener = null;
            dismiss();
        }
    }

    public void setPickedProductCode(String pickedProductCode) {
        this.pickedProductCode = pickedProductCode;
    }

    public void setOrderedQuantity(int orderedQuantity) {
        this.orderedQuantity = orderedQuantity;
    }

    public void setIsSubstituting(boolean isSubstituting) {
        this.substituting = isSubstituting;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
