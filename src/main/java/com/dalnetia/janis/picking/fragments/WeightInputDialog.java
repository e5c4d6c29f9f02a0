/*
 * Abstract base for a weight-entry dialog fragment. It inflates the weight layout and picks the
 * decimal separator the keyboard will offer. It limits typing to digits and a single separator,
 * and turns the entry into a whole number of thousandths for submission. Call
 * setWeightThresholdPercentage, setOrderedWeight and setMeasurementUnit before onCreateDialog
 * runs, because creation and the subclass text watcher read those fields. Subclasses supply the
 * watcher through setOnTextChangedListener and handle the button in onClick, building on
 * isValidWeight and getRoundedWeightInput.
 */
package com.dalnetia.janis.picking.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;

import java.text.DecimalFormatSymbols;

public abstract class WeightInputDialog extends DialogFragment implements View.OnClickListener {
    protected Button submitWeightButton;
    protected EditText weightInputInKg;

    protected TextView thresholdWarning;
    protected TextView textview_measurement_unit;

    protected int weightThresholdPercentage;
    protected double orderedWeight;
    protected String measurementUnit;

    /**
     * The separator the key listener accepts. A comma is turned into a dot by
     * convertDecimalCommaToDot before any parsing.
     */
    protected char localeDecimalSeparator;
    /**
     * Decimal places the entry is rounded to, fetched from the active client at the end of
     * onCreateDialog.
     */
    private int weightDecimals;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.weight_input_dialog, null);

        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                .setOnDismissListener(this)
                .create();

        // The views must be bound before they are used below. The unit label falls back to the kg
        // string when setMeasurementUnit was not called beforehand.
        assignViews(view);

        //set measurement unit message
        textview_measurement_unit.setText((measurementUnit == null)? getString(R.string.kg): measurementUnit);

        String defaultInputMethod = Settings.Secure.getString(
                getContext().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD
        );

        // For a default input method whose id contains that substring, the separator is forced to
        // '.'; otherwise the default locale's separator is used. It must be set before any text
        // change reaches the watcher, which builds the key listener from it.
        if (defaultInputMethod != null && defaultInputMethod.toLowerCase().contains("samsung")) {
            localeDecimalSeparator = '.';
        } else {
            localeDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        }

        setOnTextChangedListener();

        submitWeightButton.setOnClickListener(this);

        // Showing the keyboard is delayed 200 ms and skipped if the fragment has lost its activity
        // by then.
        weightInputInKg.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(weightInputInKg, 0);
            }
        }, 200);

        weightDecimals = (int)Utils.getActiveClient(getContext()).call("getWeightDecimals");

        return dialog;
    }

    protected boolean isValidWeight() {
        // && short-circuits, so getRoundedWeight, which calls Double.parseDouble, runs only after
        // Utils.isValidDouble has accepted the text.
        return Utils.isValidDouble(getConvertedWeightInputInKg())
                    && getRoundedWeight() > 0;
    }

    private double getRoundedWeight() {
        // Rounds to weightDecimals places, then scales by 1000 and rounds to a whole number. For
        // example, a rounded value of 1.235 gives 1235.0, and anything below 0.0005 gives 0, which
        // isValidWeight rejects.
        final double roundedWeight = Utils.round(Double.parseDouble(getConvertedWeightInputInKg()), weightDecimals);
        return Math.round(roundedWeight * 1000);
    }

    private void assignViews(View view) {
        thresholdWarning = view.findViewById(R.id.thresholdWarning);
        submitWeightButton = view.findViewById(R.id.submitWeightButton);
        weightInputInKg = view.findViewById(R.id.inputWeight);
        textview_measurement_unit = view.findViewById(R.id.textview_measurement_unit);
    }

    public void setWeightThresholdPercentage(int weightThresholdPercentage) {
        this.weightThresholdPercentage = weightThresholdPercentage;
    }

    /**
     * The Double is unboxed into the primitive field, so a null argument throws a
     * NullPointerException.
     */
    public void setOrderedWeight(Double orderedWeight) {
        this.orderedWeight = orderedWeight;
    }

    public void setMeasurementUnit(String measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    protected abstract void setOnTextChangedListener();

    protected String getRoundedWeightInput() {
        // The value is a double, so the string keeps a trailing ".0", for example "1235.0".
        return String.valueOf(getRoundedWeight());
    }

    protected void setInputDigitsKeyListener(Editable s) {
        // Once the text holds the separator, only digits are accepted so a second one can't be
        // typed; otherwise the separator is allowed as well.
        if (s.toString().contains(Character.toString(localeDecimalSeparator))) {
            weightInputInKg.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        } else {
            String acceptedChars = "0123456789" + localeDecimalSeparator;
            weightInputInKg.setKeyListener(DigitsKeyListener.getInstance(acceptedChars));
        }
    }

    protected String convertDecimalCommaToDot(String str) {
        return str.replace(",", ".");
    }

    private String getConvertedWeightInputInKg() {
        return convertDecimalCommaToDot(weightInputInKg.getText().toString());
    }
}
