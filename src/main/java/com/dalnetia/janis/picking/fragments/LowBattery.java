/*
 * Watches battery broadcasts while the fragment is resumed and shows a battery overlay in the host
 * activity when the charge falls below thresholds that the active client can override. A receiver
 * is registered in onResume and removed in onPause, and each broadcast is sorted into a blocking
 * critical state, a one-time dismissable warning, or a recovery that hides the overlay. The host
 * activity receives button presses and level changes through OnFragmentInteractionListener, and
 * its layout must hold the overlayBattery, batteryExcerpt and batteryTitle views. The warning flag
 * is static, so every instance shares it.
 */
package com.dalnetia.janis.picking.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.Error;
import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.interfaces.Callback;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

public class LowBattery extends Fragment {
    /**
     * A level equal to this value is kept out of the critical branch in onReceive.
     */
    public static final int BATTERY_LEVEL_UNKNOWN = 255;
    private OnFragmentInteractionListener mListener;
    /**
     * Records that this fragment drew the overlay, so a later broadcast with a recovered level
     * knows there is something to hide.
     */
    private boolean overlayVisible = false;
    private BroadcastReceiver batteryReceiver;

    private String className = "";
    /**
     * Static, so it is shared by every instance and outlives fragment recreation; it stops the
     * warning from reappearing on each broadcast until the level rises above lowBattery or the
     * device is charging.
     */
    private static boolean warningShowed = false;
    /**
     * Default percentages, replaced from the active client in onCreateView: critical below
     * lowestBattery in any state, critical below almostLowestBattery when not charging, warning at
     * or below lowBattery when not charging.
     */
    private int lowestBattery = 10;
    private int almostLowestBattery = 20;
    private int lowBattery = 30;

    public LowBattery() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for updateUI, which hides the change-device button again each time the overlay is
        // drawn on a Login or OrderSummary screen.
        className = getActivity().getLocalClassName();
        View view = inflater.inflate(R.layout.fragment_low_battery, container, false);

        view.findViewById(R.id.batteryUnderstood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shown for the warning state; it hides the overlay and reports dismiss=true
                // with no callback.
                closeOverlay();
                if (mListener != null) {
                    mListener.onBatteryButtonClicked(true, null);
                }
            }
        });
        view.findViewById(R.id.changePDA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hidden at once so it can't be pressed twice; the callback shows it again with a
                // snackbar only when the host reports an Error, otherwise it stays hidden.
                v.setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onBatteryButtonClicked(false, new Callback() {
                        @Override
                        public void run(Object data) {
                            if (data instanceof Error) {
                                v.setVisibility(View.VISIBLE);
                                Snackbar.make(v, ((Error)data).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void run(Object data, Object data2) {
                        }
                    });
                }
            }
        });

        Utils.log("Battery: Class: " + className + " - Match: " + className.endsWith("Login"));
        if (className.endsWith("Login") || className.endsWith("OrderSummary")) {
            view.findViewById(R.id.changePDA).setVisibility(View.GONE);
        }

        Client client = Utils.getActiveClient(getContext());
        if (client != null) {
            // Each result is cast to Integer, so the client must answer these three calls with
            // integer percentages.
            lowBattery = ((Integer)client.call("getLowBattery")).intValue();
            almostLowestBattery = ((Integer)client.call("getAlmostLowestBattery")).intValue();
            lowestBattery = ((Integer)client.call("getLowestBattery")).intValue();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // batteryListener builds a new receiver on every resume, matching the unregister in
        // onPause.
        batteryListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void batteryListener() {
        batteryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // "level" is the same key as BatteryManager.EXTRA_LEVEL; plugged actually holds
                // the charging status, which is compared with BATTERY_STATUS_CHARGING.
                int currentLevel = intent.getIntExtra("level", -1);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                // With defaults 10/20/30: level 8 is critical even while charging, level 15 is
                // critical unless charging, level 25 not charging gives the warning once, level 25
                // charging skips both.
                if (currentLevel != BATTERY_LEVEL_UNKNOWN && ( currentLevel < lowestBattery ||
                        ( currentLevel < almostLowestBattery && plugged != BatteryManager.BATTERY_STATUS_CHARGING) ) ) {
                    updateUI(false, currentLevel);
                    overlayVisible = true;
                    if (mListener != null) {
                        mListener.onLowBattery(false);
                    }
                } else if (currentLevel <= lowBattery && plugged != BatteryManager.BATTERY_STATUS_CHARGING && !warningShowed) {
                    if (mListener != null) {
                        mListener.onLowBattery(true);
                    }
                    updateUI(true, currentLevel);
                    overlayVisible = true;
                    warningShowed = true;
                } else if (overlayVisible && !warningShowed) {
                    getActivity().findViewById(R.id.overlayBattery).setVisibility(View.GONE);
                    overlayVisible = false;
                } else if ((currentLevel > lowBattery && warningShowed) || plugged == BatteryManager.BATTERY_STATUS_CHARGING) {
                    warningShowed = false;
                }
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state right after registering.
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getActivity().registerReceiver(batteryReceiver, batteryFilter);
    }

    /**
     * warning=true selects the medium texts and warning colour and shows Understood; false selects
     * the low texts and colour and hides Understood, leaving change-device as the only action.
     */
    public void updateUI(boolean warning, int currentLevel) {
        Activity activity = getActivity();
        View LowBatteryView = getView();
        activity.findViewById(R.id.overlayBattery).setVisibility(View.VISIBLE);
        ProgressBar mProgressHorizontal = LowBatteryView.findViewById(R.id.batteryPercent);
        mProgressHorizontal.setProgress(currentLevel);

        TextView batteryPercentText = LowBatteryView.findViewById(R.id.batteryPercentText);
        String lvl = String.valueOf(currentLevel);
        batteryPercentText.setText(lvl + "%");

        TextView battery_excerpt = activity.findViewById(R.id.batteryExcerpt);
        battery_excerpt.setText(getResources().getString((warning) ? R.string.mediumBatteryExcerpt : R.string.lowBatteryExcerpt));

        TextView title = activity.findViewById(R.id.batteryTitle);
        title.setText(getResources().getString((warning) ? R.string.mediumBattery : R.string.lowBattery));

        if (LowBatteryView != null) {
            // The change-device button appears only on the critical overlay, and never on Login or
            // OrderSummary screens.
            boolean hide = className.endsWith("Login") || className.endsWith("OrderSummary") || warning;
            LowBatteryView.findViewById(R.id.batteryUnderstood).setVisibility((warning) ? View.VISIBLE : View.GONE);
            LowBatteryView.findViewById(R.id.changePDA).setVisibility(hide ? View.GONE : View.VISIBLE);
            LowBatteryView.setBackgroundColor(ContextCompat.getColor(activity, warning ? R.color.batteryWarning : R.color.batteryLow));
        }
    }

    /**
     * Checks the activity for null because the Understood click may arrive when the fragment is no
     * longer attached.
     */
    public void closeOverlay() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.findViewById(R.id.overlayBattery).setVisibility(View.GONE);
        }
    }

    /**
     * dismiss is true from Understood with a null callback, and false from change-device with a
     * callback that expects an Error on failure; onLowBattery's flag is true for the warning and
     * false for the critical state.
     */
    public interface OnFragmentInteractionListener {
        public void onBatteryButtonClicked(boolean dismiss, Callback callback);
        public void onLowBattery(boolean warning);
    }
}
