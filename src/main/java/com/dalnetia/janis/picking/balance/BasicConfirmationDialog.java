/*
 * Yes/no dialog that shows a message and reports the chosen button to an optional listener. The
 * message is set through the fluent setters before the dialog is shown and is kept in the saved
 * state across recreation. The listener is not saved, so after recreation either button only
 * closes the dialog.
 */
package com.dalnetia.janis.picking.balance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;

public class BasicConfirmationDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "basic_confirmation_dialog";
    private static final String KEY_MESSAGE = "message";

    private String message;
    private Listener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent, so layout parameters from the dialog container
        // are not applied to the root.
        View view = inflater.inflate(R.layout.basic_confirmation_dialog, null);
        view.findViewById(R.id.basic_confirmation_button_cancel).setOnClickListener(this);
        view.findViewById(R.id.basic_confirmation_button_accept).setOnClickListener(this);
        // After recreation the field starts null, so the text comes from the bundle written in
        // onSaveInstanceState; a message set before showing takes priority.
        if (message == null && savedInstanceState != null) {
            message = savedInstanceState.getString(KEY_MESSAGE);
        }
        TextView textView = view.findViewById(R.id.basic_confirmation_message);
        textView.setText(message);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE, message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.basic_confirmation_button_accept:
                // The dialog closes before the callback, so the listener can show another dialog
                // or move to another screen without this one still on top.
                dismiss();
                if (listener != null) {
                    listener.onAccept();
                }
                break;
            case R.id.basic_confirmation_button_cancel:
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
    }

    public BasicConfirmationDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The resource is resolved at once with the given context, so the dialog stores only the final
     * string.
     */
    public BasicConfirmationDialog setMessage(Context context, int resource) {
        return setMessage(context.getString(resource));
    }

    public BasicConfirmationDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public interface Listener {
        void onCancel();
        void onAccept();
    }
}
