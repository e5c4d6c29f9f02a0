/*
 * Asks for a phone area code and number in a dialog that cannot be cancelled, and hands both
 * strings to a Listener once they pass length checks. The required lengths come from the active
 * client's "getPhoneAreaCodeLength" and "getPhoneNumberLength" calls when the dialog is built. The
 * fragment watches both fields itself, so editing either one recomputes whether accept is enabled.
 * Accept validates, then reports and dismisses; postpone only dismisses. setListener and
 * hidePostpone must be called before the dialog is created, because onCreateDialog reads the flag
 * and accept uses the listener.
 */
package com.dalnetia.janis.picking.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.utils.Utils;

public class PhoneNumberInputDialog extends DialogFragment implements TextWatcher, View.OnClickListener {

    public static final String TAG = "PhoneNumberInputDialog";

    private EditText phoneNumberEditText;
    private EditText phoneAreaNumberEditText;
    private View acceptButton;

    private int limitLengthPhoneAreaNumber;
    private int limitLengthPhoneNumber;

    private Listener listener;

    /**
     * Read only in onCreateDialog, so calling hidePostpone() after the dialog is built has no
     * effect.
     */
    private boolean hidePostpone = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogRoot = inflater.inflate(R.layout.phone_number_input_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogRoot);

        Client client = Utils.getActiveClient(getContext());
        // Each result is cast to Integer and unboxed. A limit of 0 switches off the length check
        // for that field in validatePhoneNumbers.
        limitLengthPhoneAreaNumber = (Integer) client.call("getPhoneAreaCodeLength");
        limitLengthPhoneNumber = (Integer) client.call("getPhoneNumberLength");

        AlertDialog dialog = builder.create();

        phoneNumberEditText = dialogRoot.findViewById(R.id.phone_number_input);
        phoneNumberEditText.addTextChangedListener(this);
        phoneAreaNumberEditText = dialogRoot.findViewById(R.id.phone_area_number_input);
        phoneAreaNumberEditText.addTextChangedListener(this);

        View postpone = dialogRoot.findViewById(R.id.phone_number_input_dialog_postpone);
        // A hidden postpone button gets no click listener, since it can no longer be tapped.
        if (hidePostpone) {
            postpone.setVisibility(View.GONE);
        } else {
            postpone.setOnClickListener(this);
        }

        acceptButton = dialogRoot.findViewById(R.id.phone_number_input_dialog_accept);
        acceptButton.setOnClickListener(this);

        // Back presses and outside taps cannot close the dialog. It ends only through a valid
        // accept or postpone, and when postpone is hidden, only through a valid accept.
        setCancelable(false);

        return dialog;
    }

    /**
     * Each field with a non-zero configured length must match it exactly. Both fields are checked without
     * stopping early, so both can show an error at once. Example: limits 2 and 8 with area "11"
     * and number "1234567" fail only the number field.
     */
    private boolean validatePhoneNumbers() {
        // With neither limit configured, any input passes, including empty fields if accept were
        // reachable.
        if (limitLengthPhoneNumber == 0 && limitLengthPhoneAreaNumber == 0) {
            return true;
        }

        boolean validated = true;

        if (limitLengthPhoneNumber != 0 && phoneNumberEditText.getText().length() != limitLengthPhoneNumber) {
            phoneNumberEditText.setError(getResources().getString(R.string.client_call_phoneNumber_length, limitLengthPhoneNumber));
            validated = false;
        }

        if (limitLengthPhoneAreaNumber != 0 && phoneAreaNumberEditText.getText().length() != limitLengthPhoneAreaNumber) {
            phoneAreaNumberEditText.setError(getResources().getString(R.string.client_call_areaCode_length, limitLengthPhoneAreaNumber));
            validated = false;
        }

        return validated;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void hidePostpone() {
        hidePostpone = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Empty
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so a change in either re-runs this check. Accept is
        // enabled only while both fields are non-empty.
        acceptButton.setEnabled(!(phoneNumberEditText.getText().toString().isEmpty() || phoneAreaNumberEditText.getText().toString().isEmpty()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_number_input_dialog_accept:
                // A failed check leaves the dialog open with error messages shown on the offending
                // fields.
                if (validatePhoneNumbers()) {
                    // Arguments go in the interface's order, number first and area code second.
                    listener.onPhoneNumberConfirmed(phoneNumberEditText.getText().toString(), phoneAreaNumberEditText.getText().toString());
                    dismiss();
                }
                break;
            case R.id.phone_number_input_dialog_postpone:
                // Postpone closes the dialog without notifying the listener.
                dismiss();
                break;
        }
    }

    public interface Listener {
        void onPhoneNumberConfirmed(String phoneNumber, String phoneAreaNumber);
    }
}
