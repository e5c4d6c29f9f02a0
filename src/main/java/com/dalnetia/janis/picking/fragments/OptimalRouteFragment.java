/*
 * Optimal-route screen: its four buttons are forwarded to a Listener the host activity must
 * implement, or onAttach throws. Each scan fades in a product-picked banner that fades out 1.5
 * seconds after the last scan, and optimalRouteFinished swaps to the finished layout with the
 * picked total. A scan reported before the views exist is remembered and replayed once in
 * onViewCreated.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;

public class OptimalRouteFragment extends Fragment implements View.OnClickListener {
    private Listener listener;

    private View optimalRouteOngoingLayout;
    private View optimalRouteFinishedLayout;

    private View productPickedView;
    private TextView totalPickedView;

    /**
     * Set when onCodeScanned arrives before the view or activity is ready; several early scans
     * still replay as one.
     */
    private boolean animateAfterAttached = false;

    /**
     * Interval equals duration, so onTick does nothing and onFinish fades the banner out 1500 ms
     * after start.
     */
    private CountDownTimer timer = new CountDownTimer(1500, 1500) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Utils.fadeOut(productPickedView, 300);
        }
    };

    public OptimalRouteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_optimal_route, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        optimalRouteOngoingLayout = view.findViewById(R.id.optimalRouteOngoing);
        optimalRouteFinishedLayout = view.findViewById(R.id.optimalRouteFinished);

        productPickedView = view.findViewById(R.id.productPicked);
        totalPickedView = (TextView)view.findViewById(R.id.totalPicked);

        view.findViewById(R.id.manual).setOnClickListener(this);
        view.findViewById(R.id.camera).setOnClickListener(this);
        view.findViewById(R.id.finish).setOnClickListener(this);
        view.findViewById(R.id.continueButton).setOnClickListener(this);

        if (animateAfterAttached) {
            animateAfterAttached = false;
            // Cleared before the replay, so the banner animation runs only once per pending scan.
            onCodeScanned();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OptimalRouteFragment.Listener");
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled so the pending fade-out doesn't touch the view of a destroyed fragment.
        timer.cancel();
        super.onDestroy();
    }

    public void onCodeScanned() {
        if (getActivity() != null && productPickedView != null) {
            if (productPickedView.getVisibility() == View.GONE) {
                Utils.fadeIn(productPickedView, 300);
            }
            // Restarting pushes the fade-out back: scans at 0 ms and 1000 ms fade the banner out
            // at 2500 ms.
            timer.cancel();
            timer.start();
        } else {
            animateAfterAttached = true;
        }
    }

    /**
     * Uses the views found in onViewCreated, so it must be called after that.
     */
    public void optimalRouteFinished(int totalPicked) {
        Utils.fadeOut(optimalRouteOngoingLayout, 300);
        Utils.fadeIn(optimalRouteFinishedLayout, 300);

        totalPickedView.setText(String.valueOf(totalPicked));
    }

    @Override
    public void onClick(View view) {
        // Each button id maps to one Listener method; other ids are ignored.
        switch (view.getId()) {
            case R.id.manual:
                listener.onManual();
            break;
            case R.id.camera:
                listener.onCamera();
            break;
            case R.id.finish:
                listener.onFinish();
            break;
            case R.id.continueButton:
                listener.onContinue();
            break;
        }
    }

    public interface Listener {
        void onManual();
        void onCamera();
        void onFinish();
        void onContinue();
    }
}
