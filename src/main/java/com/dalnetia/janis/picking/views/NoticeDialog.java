package com.dalnetia.janis.picking.views;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.R;

/**
 * Shows one notice message with a single button that closes it.
 */
public class NoticeDialog extends DialogFragment {

    private final int messageResId;

    public NoticeDialog(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notice)
                .setMessage(messageResId)
                .setPositiveButton(R.string.understood, null)
                .create();
    }
}
