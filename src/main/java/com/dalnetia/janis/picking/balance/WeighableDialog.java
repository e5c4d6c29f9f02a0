/*
 * Collects a weight typed by hand in a modal dialog and passes it to the hosting activity. The
 * activity must implement OnManualWeightInputListener because onAttach casts it to that type. The
 * accept button validates the text, and only a positive parsed value reaches sendInput before the
 * dialog closes. The cancel button always reports onCancelManualInput and then closes the dialog.
 */
package com.dalnetia.janis.picking.balance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;

public class WeighableDialog extends DialogFragment implements View.OnClickListener {

    private TextView dialogTitle;
    private Button buttonAcept;
    private Button buttonCancel;
    private EditText manualWeight;
    /**
     * Each successful parse overwrites this value. A later parse failure leaves the previous
     * number here.
     */
    private Double currentWeight = 0.00;

    private OnManualWeightInputListener onInputListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_weighable_balance, null);
        dialogTitle = view.findViewById(R.id.textview_dialog_title);
        buttonAcept = view.findViewById(R.id.button_acept);
        buttonCancel = view.findViewById(R.id.button_cancel);
        manualWeight = view.findViewById(R.id.edittext_manual_weight);

        buttonCancel.setOnClickListener(this);
        buttonAcept.setOnClickListener(this);
        // Taps outside the dialog are ignored, so an outside touch cannot dismiss it without going
        // through a button callback.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return  view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host activity does not implement the listener, this throws ClassCastException, so
        // the dialog can only be shown from such an activity.
        onInputListener = (OnManualWeightInputListener) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_acept:
                if(!manualWeight.getText().toString().isEmpty()) {
                    try {
                        // An input such as 0.004 rounds to 0.00 here and is then rejected by the
                        // positive check below. Non-numeric text lands in the catch, which shows
                        // the empty-value message and breaks out without dismissing.
                        this.currentWeight = Utils.round(Double.parseDouble(manualWeight.getText().toString()), 2);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), getResources().getString(R.string.no_empty_value_admited), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (currentWeight > 0) {
                        onInputListener.sendInput(currentWeight);
                        getDialog().dismiss();
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.no_zero_admited), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_empty_value_admited), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.button_cancel:
                onInputListener.onCancelManualInput();
                getDialog().dismiss();
                break;
        }
    }

    public interface OnManualWeightInputListener {
        void sendInput(Double weight);
        void onCancelManualInput();
    }


}
