/*
 * Shows a modal dialog with one quantity field, pre-filled from setInitialQuantity, and a button
 * that reports the entered whole number to a Listener. When setListener was not called,
 * onCreateDialog takes the listener from the parent fragment or the activity. onResume focuses the
 * field and raises the soft keyboard shortly after, and both the button handler and onStop hide
 * the keyboard again, so it does not stay up after the dialog closes.
 */
package com.dalnetia.janis.picking.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;

public class QuantityInputDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "QuantityInputDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog that the system recreates gets its listener from the fragment or the activity
        // that showed it; the field gets back its text with the dialog's saved state.
        if (listener == null && getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        } else if (listener == null && getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.quantity_input_dialog_layout, null);

        quantityInputText = dialogView.findViewById(R.id.quantity_input_text);
        // initialQuantity is 0 unless setInitialQuantity ran before the dialog was built, so the
        // field then reads "0"; a value of 12 shows "12".
        quantityInputText.setText(String.valueOf(initialQuantity));
        View quantityInputButton = dialogView.findViewById(R.id.quantity_input_button);
        quantityInputButton.setOnClickListener(this);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus moves to the field at once, but the keyboard is requested 200 ms later from a
        // Handler on the thread running onResume.
        quantityInputText.requestFocus();

        //noinspection deprecation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time the delayed task runs the fragment may be detached, so getActivity
                // can return null and then no keyboard is requested.
                Context context = getActivity();
                if (context == null)
                    return;
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(quantityInputText, 0x02);
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        String quantityString = quantityInputText.getText().toString();
        // Empty text closes the dialog without notifying the listener. Text that is not a whole
        // number in int range, e.g. "3000000000", leaves the dialog open without notifying it.
        if (!quantityString.isEmpty()) {
            int quantity;
            try {
                quantity = Integer.parseInt(quantityString);
            } catch (NumberFormatException e) {
                return;
            }
            // The parsed value reaches the listener before the dialog closes; a negative entry
            // such as "-4" parses and is passed on unchanged.
            listener.onQuantityInputButtonClicked(quantity);
        }

        // The keyboard is hidden with the field's window token before dismiss removes that window.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            //noinspection ConstantConditions
            imm.hideSoftInputFromWindow(quantityInputText.getWindowToken(), 0);

        dismiss();
    }

    @Override
    public void onStop() {
        // Covers the dialog closing without the button, for example when the fragment stops, by
        // hiding the keyboard of whatever view has focus in the activity.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (imm != null && focusedView != null)
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        super.onStop();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInitialQuantity(int quantity) {
        this.initialQuantity = quantity;
    }

    private TextView quantityInputText;
    private int initialQuantity;
    private Listener listener;

    public interface Listener {
        void onQuantityInputButtonClicked(int number);
    }
}
