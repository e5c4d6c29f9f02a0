/*
 * Weight-entry dialog for a weighable product. It checks the typed weight on every edit. When the
 * value falls outside the ordered-weight threshold it shows a warning and disables the submit
 * button. On submit it hands the rounded weight, together with the stored ProductInfo, to a
 * Listener. Call setProductInfo and setListener before the dialog is shown. The listener is
 * cleared after the first submit or dismissal, so each showing reports at most one of the two
 * callbacks.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.Utils;

public class WeighableWeightInputDialog extends WeightInputDialog {
    public interface Listener {
        /**
         * digitedWeight is the text from getRoundedWeightInput, a double rendered as a string such
         * as "1235.0".
         */
        void onSubmitWeighableWeight(String digitedWeight, ProductInfo productInfo);
        void onDismissWeighableWeightInputDialog();
    }

    private ProductInfo productInfo;

    private WeighableWeightInputDialog.Listener listener;

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    public void setListener(WeighableWeightInputDialog.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the listener stops a later dismissal from reporting again. When onClick has
        // already cleared it, a submit is not followed by a dismiss callback.
        if (listener != null) {
            listener.onDismissWeighableWeightInputDialog();
            listener = null;
        }
        super.onDismiss(dialog);
    }

    @Override
    protected void setOnTextChangedListener() {
        weightInputInKg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-applied on every edit so the separator key is offered only while the text has
                // none.
                setInputDigitsKeyListener(s);

                String weightInputStr = convertDecimalCommaToDot(s.toString());
                Client client = Utils.getActiveClient(getContext());
                // When the active client allows weights below the threshold, only the
                // above-threshold warning can appear.
                boolean allowWeightBelowThreshold = (boolean) client.call("isAllowWeightBelowThreshold");
                int thresholdActivityVisibility = View.GONE;

                // A zero ordered weight or a zero percentage means no threshold applies, so no
                // warning is shown and isValidWeight alone decides the button state.
                if (orderedWeight != 0 && weightThresholdPercentage != 0) {
                    if (Utils.weightIsAboveThreshold(weightInputStr, orderedWeight, weightThresholdPercentage)) {
                        thresholdWarning.setText(R.string.exceeded_weight_threshold);
                        thresholdActivityVisibility = View.VISIBLE;
                    } else if (Utils.weightIsBelowThreshold(weightInputStr, orderedWeight, weightThresholdPercentage) && !allowWeightBelowThreshold) {
                        thresholdWarning.setText(R.string.weight_below_threshold);
                        thresholdActivityVisibility = View.VISIBLE;
                    }
                }

                int background;
                // The button is enabled and green only when no warning is visible and the weight
                // is parseable and positive after rounding; otherwise it is grey and disabled.
                boolean isEnabled = thresholdActivityVisibility == View.GONE && isValidWeight();
                if (isEnabled) {
                    background = R.drawable.round_corners_green;
                } else {
                    background = R.drawable.round_corners_light_grey;
                }
                submitWeightButton.setEnabled(isEnabled);
                submitWeightButton.setBackground(ResourcesCompat.getDrawable(getResources(), background, null));
                thresholdWarning.setVisibility(thresholdActivityVisibility);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Guards against repeated taps: after the first submit the listener is null and later
        // clicks do nothing.
        if (listener == null) {
            return;
        }

        String roundedWeightInput = getRoundedWeightInput();

        listener.onSubmitWeighableWeight(roundedWeightInput, productInfo);
        // Cleared before dismiss() so the onDismiss that follows does not also send the dismiss
        // callback.
        listener = null;
        dismiss();
    }

}
