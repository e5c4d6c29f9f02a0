/*
 * Shows whether a call to the client succeeded, with an accept button on success and a retry
 * button on failure. The outcome must be set with isSuccessful before the dialog is created. It is
 * kept in the saved instance state, so a recreated dialog shows the same result. The listener is
 * not saved, so after recreation it is found again only if the activity implements Listener.
 */
package com.dalnetia.janis.picking.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;

public class ClientCallResultDialog extends DialogFragment {

    public static final String TAG = "ExternalCallErrorDialog";

    private boolean isSuccessful;
    private Listener listener;

    private static final String STATE_IS_SUCCESSFUL = "isSuccessful";

    public interface Listener {
        void onRetryClientCall();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved flag takes precedence over the field, which a freshly recreated fragment holds
        // as false.
        if (savedInstanceState != null)
            this.isSuccessful = savedInstanceState.getBoolean(STATE_IS_SUCCESSFUL, this.isSuccessful);
        // A listener given through setListener is kept; the activity is used only as a fallback.
        if (this.listener == null && getActivity() instanceof Listener)
            this.listener = (Listener) getActivity();
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.client_call_result_dialog,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        final AlertDialog dialog = builder.create();

        ((TextView)v.findViewById(R.id.client_call_text)).setText(this.isSuccessful ? R.string.client_call_result_success : R.string.client_call_result_failure);
        Button button = (Button) v.findViewById(R.id.client_call_button);

        button.setText(this.isSuccessful ? R.string.accept : R.string.retry);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes through the listener only on failure, so a listener (set with
                // setListener or implemented by the activity) is needed whenever isSuccessful is false.
                if(!ClientCallResultDialog.this.isSuccessful && ClientCallResultDialog.this.listener != null)
                    ClientCallResultDialog.this.listener.onRetryClientCall();
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateDialog reads back.
        outState.putBoolean(STATE_IS_SUCCESSFUL, this.isSuccessful);
    }

    public void isSuccessful(boolean val) {
        this.isSuccessful = val;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
