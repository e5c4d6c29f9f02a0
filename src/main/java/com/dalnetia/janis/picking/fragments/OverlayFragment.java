/*
 * Shows a modal overlay with a title, optional subtitle, text and icon, and up to four actions:
 * confirm, cancel, a middle button and a floating action button. Each user action is reported to
 * the host activity through Listener, tagged with the overlay's type code so one host can serve
 * many overlays. Display strings come from the arguments bundle built by newInstance, while the
 * middle button and FAB are enabled only through setters called before the view exists. Visibility
 * of the root view is the open/closed state that open, close and back read and toggle.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class OverlayFragment extends Fragment implements View.OnClickListener {
    protected static final String ARG_TITLE = "title";
    protected static final String ARG_SUBTITLE = "subtitle";
    protected static final String ARG_ICON = "icon";
    protected static final String ARG_TEXT = "text";
    protected static final String ARG_CONFIRM = "confirm";
    protected static final String ARG_CANCEL = "cancel";
    protected static final String ARG_TYPE = "type";

    /**
     * The type code is passed to every Listener callback; OVERLAY_UPDATE_BLOCKED is the only value
     * this class branches on itself.
     */
    public static final int OVERLAY_SEALS = 1;
    public static final int OVERLAY_SEALS_NEW = 2;
    public static final int OVERLAY_POSTPONE = 3;
    public static final int OVERLAY_PREPICK = 4;
    public static final int OVERLAY_UPDATE = 4;
    public static final int OVERLAY_UPDATE_BLOCKED = 5;
    public static final int OVERLAY_ERROR = 6;
    public static final int OVERLAY_EAN_ERROR = 7;
    public static final int OVERLAY_SKIP = 8;
    public static final int OVERLAY_VALIDATE_BASKET = 9;
    public static final int OVERLAY_SKIP_SEAL = 10;
    public static final int OVERLAY_PICKED_WARNING = 11;
    public static final int OVERLAY_SKIP_POSTPONE = 12;
    public static final int OVERLAY_PACKAGE_ERROR = 13;
    public static final int OVERLAY_FORCED_UPDATE_ERROR = 14;
    public static final int OVERLAY_CANCEL_PICKING = 15;
    public static final int OVERLAY_BACK_BUTTON_PICKING = 16;
    public static final int OVERLAY_NO_MORE_ORDERS_TODAY = 17;
    public static final int OVERLAY_FINISH_PICKING = 18;
    public static final int OVERLAY_THRESHOLD_ERROR = 19;
    public static final int OVERLAY_EXPIRED_PRODUCT = 20;
    public static final int OVERLAY_SCANDIT_MANUAL_ACTIVATION = 21;
    public static final int OVERLAY_LOGOUT_AFTER_PICKING = 22;
    public static final int OVERLAY_INACTIVE_TIMER = 23;


    public static final int OVERLAY_ORDER_SELECTION = 24;

    /**
     * For subtitle, text, confirm and cancel, a null value hides the matching view in
     * onViewCreated; a null title just leaves the title empty.
     */
    private String title = null;
    private String subtitle = null;
    private String icon = null;
    private String text = null;
    private String confirm = null;
    private String cancel = null;
    /**
     * Unlike the other strings these are not in the arguments bundle and are set only by
     * setMid/setFab, so they must be set before onViewCreated for the middle button or FAB to
     * appear.
     */
    private String mid = null;
    private String fab = null;
    /**
     * Set by the first tap on the middle, confirm or cancel button so that further taps on any of
     * them do nothing; close() resets it for OVERLAY_UPDATE_BLOCKED.
     */
    private Boolean optionSelected = false;

    /**
     * Assigned both by newInstance and in onCreate, so a caller can read it right after
     * newInstance, before the lifecycle runs.
     */
    public int type;

    private View view;
    private Listener mListener;
    private TextView overlaySubtitle;

    public static OverlayFragment newInstance(String title, String subtitle, String text, String icon, String confirm, String cancel, int type) {
        OverlayFragment fragment = new OverlayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putString(ARG_ICON, icon);
        args.putString(ARG_TEXT, text);
        args.putString(ARG_CONFIRM, confirm);
        args.putString(ARG_CANCEL, cancel);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        fragment.type = type;
        return fragment;
    }

    public OverlayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments all strings stay null, so every optional view is hidden, and type
        // keeps whatever was assigned directly.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            subtitle = getArguments().getString(ARG_SUBTITLE);
            icon = getArguments().getString(ARG_ICON);
            text = getArguments().getString(ARG_TEXT);
            confirm = getArguments().getString(ARG_CONFIRM);
            cancel = getArguments().getString(ARG_CANCEL);
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_overlay, container, false);
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        // Cached because open, close and back toggle this root's visibility; they must not be
        // called before this point.
        view = v;
        v.setVisibility(View.VISIBLE);

        TextView overlayText = (TextView) this.view.findViewById(R.id.overlayText);
        // Kept in a field so setOverlaySubtitleText can change it after creation.
        overlaySubtitle = (TextView) this.view.findViewById(R.id.overlaySubstitle);
        ((TextView) this.view.findViewById(R.id.overlayTitle)).setText(title);
        ((Button) this.view.findViewById(R.id.overlayOk)).setText(confirm);

        if (text == null) {
            overlayText.setVisibility(View.GONE);
        } else {
            overlayText.setText(text);
        }

        if (subtitle == null) {
            overlaySubtitle.setVisibility(View.GONE);
        } else {
            overlaySubtitle.setText(subtitle);
        }

        // The icon is a drawable resource name resolved at runtime; any exception, such as a name
        // with no matching drawable, is swallowed and the layout's own background for the icon
        // stays.
        try {
            if (icon != null) {
                int iconId = getResources().getIdentifier(icon, "drawable", getActivity().getPackageName());
                Utils.setBackground(
                    this.view.findViewById(R.id.overlayIcon),
                    ContextCompat.getDrawable(getActivity(), iconId)
                );
            }
        } catch (Exception e) {
            // That's not a valid icon
        }

        Button no = (Button) this.view.findViewById(R.id.overlayNo);
        Button ok = (Button) this.view.findViewById(R.id.overlayOk);
        Button mid = (Button) this.view.findViewById(R.id.overlayMidButton);
        FloatingActionButton fab = this.view.findViewById(R.id.fab);

        if (confirm == null) {
            ok.setVisibility(View.GONE);
        } else {
            ok.setText(confirm);
            ok.setOnClickListener(this);
        }

        if (cancel == null) {
            no.setVisibility(View.GONE);
        } else {
            no.setText(cancel);
            no.setOnClickListener(this);
        }

        if (this.mid == null) {
            mid.setVisibility(View.GONE);
        } else {
            mid.setText(this.mid);
            mid.setOnClickListener(this);
        }

        // The FAB view may be missing from an inflated layout, so a null lookup skips it; the fab
        // string only decides visibility and is never shown.
        if (fab != null) {
            if (this.fab == null) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setOnClickListener(this);
            }
        }

        // The root was just made visible, so this first open() takes the already-visible branch,
        // fires overlayOnOpen and returns false.
        this.open();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Listener, otherwise attaching fails with a RuntimeException.
        if (context instanceof Listener) {
            mListener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is gone, so open, close, back and clicks must not reach this
        // fragment any more.
        mListener = null;
    }

    public boolean close(boolean back) {
        // A blocked-update overlay can never be closed, and clearing optionSelected lets its
        // buttons fire again on every tap.
        if (this.type == OverlayFragment.OVERLAY_UPDATE_BLOCKED) {
            this.optionSelected = false;
            // Don't close
            return false;
        }

        // Returns true only when the overlay was visible, and only then is overlayOnClose sent;
        // closing an already hidden overlay is silent and returns false.
        boolean old = (view.getVisibility() == View.VISIBLE);
        view.setVisibility(View.GONE);
        if (old) {
            mListener.overlayOnClose(this.type, back);
        }
        return old;
    }

    public boolean open() {
        if (this.type == OverlayFragment.OVERLAY_UPDATE_BLOCKED) {
            return false;
        }

        // old is true when the overlay was hidden; overlayOnOpen is sent only when it was already
        // visible, as happens on the call from onViewCreated.
        boolean old = (view.getVisibility() == View.GONE);
        view.setVisibility(View.VISIBLE);
        if (!old) {
            mListener.overlayOnOpen(this.type);
        }
        return old;
    }

    public boolean back() {
        // back(true) marks the close as coming from back; overlayOnBack follows overlayOnClose
        // only if the overlay was visible, so a blocked or hidden overlay reports nothing.
        boolean old = this.close(true);
        if (old) {
            mListener.overlayOnBack(this.type);
        }
        return old;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setFab(String fab) {
        this.fab = fab;
    }

    @Override
    public synchronized void onClick(final View v) {
        // close runs before each action callback, so the host receives overlayOnClose(type, false)
        // and then the action; the FAB skips both the guard and close, leaving the overlay open
        // and able to fire repeatedly.
        switch (v.getId()) {
            case R.id.overlayMidButton:
                if (this.optionSelected == false) {
                    this.optionSelected = true;
                    this.close(false);
                    mListener.overlayOnMid(this.type);
                }
                break;
            case R.id.overlayOk:
                if (this.optionSelected == false) {
                    this.optionSelected = true;
                    this.close(false);
                    mListener.overlayOnConfirm(this.type);
                }
                break;
            case R.id.overlayNo:
                if (this.optionSelected == false) {
                    this.optionSelected = true;
                    this.close(false);
                    mListener.overlayOnCancel(this.type);
                }
                break;
            case R.id.fab:
                mListener.overlayOnFAB(this.type);
                break;
        }
    }

    /**
     * Works only after onViewCreated; it does not change visibility, so a subtitle hidden because
     * it started as null stays hidden.
     */
    public void setOverlaySubtitleText(String subs) {
        overlaySubtitle.setText(subs);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Listener {
        /**
         * Every callback receives the overlay's type code as overlayId.
         */
        void overlayOnFAB(int overlayId);

        void overlayOnMid(int overlayId);

        void overlayOnBack(int overlayId);

        void overlayOnOpen(int overlayId);

        void overlayOnConfirm(int overlayId);

        void overlayOnCancel(int overlayId);

        /**
         * back is true when the close came through back(), false when it came from a button.
         */
        void overlayOnClose(int overlayId, boolean back);
    }
}
