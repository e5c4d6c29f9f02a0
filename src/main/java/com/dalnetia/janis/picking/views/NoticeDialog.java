package com.dalnetia.janis.picking.views;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;

/**
 * Shows one notice message with a single button that closes it. The message travels in the
 * arguments, so the system can recreate the dialog through the public no-argument constructor.
 */
public class NoticeDialog extends DialogFragment {

    private static final String MESSAGE_RES_ID = "messageResId";

    public NoticeDialog() {
    }

    public NoticeDialog(int messageResId) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES_ID, messageResId);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notice)
                .setMessage(getArguments().getInt(MESSAGE_RES_ID))
                .setPositiveButton(R.string.understood, null)
                .create();
    }
}
