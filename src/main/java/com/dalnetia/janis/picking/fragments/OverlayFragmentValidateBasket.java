/*
 * Reuses the generic overlay with a basket-validation layout and additionally shows a basket code
 * in its own text view. The code is supplied by setCode before the view is created and written
 * once the base class has set up the overlay.
 */
package com.dalnetia.janis.picking.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;

public class OverlayFragmentValidateBasket extends OverlayFragment {

  public String code;

  public static OverlayFragmentValidateBasket newInstance(String title, String subtitle, String text, String icon,
      String confirm, String cancel, int type) {
    OverlayFragmentValidateBasket fragment = new OverlayFragmentValidateBasket();
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_SUBTITLE, subtitle);
    args.putString(ARG_ICON, icon);
    args.putString(ARG_TEXT, text);
    args.putString(ARG_CONFIRM, confirm);
    args.putString(ARG_CANCEL, cancel);
    args.putInt(ARG_TYPE, type);
    // type is assigned directly, as in the base factory, so it is readable before onCreate.
    fragment.type = type;
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_overlay_validate_basket, container, false);
  }

  @Override
  public void onViewCreated(final View v, Bundle savedInstanceState) {
    // The base call does all overlay setup, including open(), so this layout must contain every
    // view id the base looks up; the code is written afterwards.
    super.onViewCreated(v, savedInstanceState);
    ((TextView)v.findViewById(R.id.overlayBasketCode)).setText(code);
  }

  /**
   * Must be called before the view is created; a null code leaves the text view empty.
   */
  public void setCode(String code) {
    this.code = code;
  }

}
