/*
 * The layout holds a notice whose visibility follows each connectivity broadcast. The host
 * activity gets the same boolean, but only when it implements the listener interface. mListener is
 * set in onAttach and cleared in onDetach. The receiver is created in onResume and unregistered in
 * onPause, so updates arrive only while the fragment is resumed.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.ConnectionUtils;

/**
 * Shows a no-connection notice while the device is offline and tells the host activity each time
 * connectivity changes. The receiver lives between onResume and onPause; on registering it gets
 * the current state at once, as the connectivity broadcast is sticky.
 */
public class ConnectionCloud extends Fragment {
    /**
     * Null when the host does not implement the interface, and it is checked before each use.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * A new receiver is made on each resume, and that same object is unregistered on the matching
     * pause.
     */
    private BroadcastReceiver connectionReceiver;

    public ConnectionCloud() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_cloud, container, false);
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
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Availability is asked of ConnectionUtils rather than read from the intent
                // extras.
                boolean hasConnection = ConnectionUtils.getInstance(context).isNetworkAvailable();
                // The view can be gone while the receiver still runs, so the notice is updated
                // only when the view exists.
                if (getView() != null) {
                    getView().findViewById(R.id.connectionCloudNotice).setVisibility(hasConnection ? View.GONE : View.VISIBLE);
                }
                if (mListener != null) {
                    mListener.onConnectionCloudChange(hasConnection);
                }
            }
        };
        // Registered on the activity, so onPause must unregister it from that same activity.
        getActivity().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that was never registered throws, but the pairing with onResume
        // ensures this one was registered.
        getActivity().unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches an activity the fragment has left.
        mListener = null;
    }

    /**
     * Receives true when online, and false when the notice is shown.
     */
    public interface OnFragmentInteractionListener {
        void onConnectionCloudChange(boolean hasConnection);
    }
}
