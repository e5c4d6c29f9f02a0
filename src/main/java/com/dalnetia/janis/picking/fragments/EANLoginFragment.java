package com.dalnetia.janis.picking.fragments;

import com.dalnetia.janis.picking.R;

/**
 * Login step that asks for the employee code.
 */
public class EANLoginFragment extends BaseLoginFragment {

    @Override
    int getLayoutID() {
        return R.layout.fragment_ean_login;
    }

    @Override
    int getCodeTypeResId() {
        return R.string.employeeNumber;
    }
}
