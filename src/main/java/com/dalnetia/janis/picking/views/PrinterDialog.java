/*
 * Asks for a printer name in a single text field and passes it to a Listener when confirmed. The
 * listener defaults to the Context if that Context implements Listener, and setListener can
 * replace it. onCreate enables keyboard input and keeps confirm enabled only while the field is
 * non-empty. The listener reference is cleared when the dialog leaves its window.
 */
package com.dalnetia.janis.picking.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalnetia.janis.picking.R;

public class PrinterDialog extends AlertDialog{

    public interface Listener{
        void onPrinterConfirmed(String printer);
    }

    private Listener listener;

    public PrinterDialog(Context context) {
        super(context);
        // Any listener set later through setListener replaces this default.
        if(context instanceof Listener)
            listener = (Listener) context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_layout);

        // AlertDialog can set these flags when its content has no text editor, which would stop
        // the keyboard from appearing. Clearing them lets the EditText receive input.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Requests that the soft keyboard open as soon as the dialog appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText editText = findViewById(R.id.custom_dialog_edit_text);

        final Button confirmButton = findViewById(R.id.custom_dialog_confirm);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* Empty */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* Empty */
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-checks the field, so confirm is disabled whenever the text is
                // empty.
                confirmButton.setEnabled(!editText.getText().toString().equals(""));
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A listener must be present by this point, either from the Context or from
                // setListener.
                listener.onPrinterConfirmed(editText.getText().toString());
                dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        // Drop the listener reference once the dialog leaves the window
        listener=null;
        super.onDetachedFromWindow();
    }
}
