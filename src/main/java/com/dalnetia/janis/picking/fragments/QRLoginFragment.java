package com.dalnetia.janis.picking.fragments;

import com.dalnetia.janis.picking.R;

/**
 * Login step that asks for the client's QR hash.
 */
public class QRLoginFragment extends BaseLoginFragment {

    @Override
    int getLayoutID() {
        return R.layout.fragment_qr_login;
    }

    @Override
    int getCodeTypeResId() {
        return R.string.qr_code;
    }
}
