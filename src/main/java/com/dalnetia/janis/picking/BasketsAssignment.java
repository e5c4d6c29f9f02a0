/*
 * Runs a two-stage scan flow. The search fragment is shown until the first code arrives, and
 * checkBarcode keeps that code as the order id before it swaps in the assignment fragment. Each
 * later code, whether from the scanner path or from the camera fragment, is passed to that
 * fragment as a basket. When the fragment reports finish, the collected codes are sent to the API
 * together with the order id. The network callbacks route loading, errors and the closing toast
 * through runOnUiThread. orderId and basketsAssignmentFragment are shared state that is set
 * together on the first scan.
 */
package com.dalnetia.janis.picking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.BasketsAssignmentFragment;
import com.dalnetia.janis.picking.fragments.BasketsAssignmentSearchFragment;
import com.dalnetia.janis.picking.fragments.SinglePickingCameraFragment;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Baskets assignment screen, opened from the order summary drawer or from the login. The first
 * code scanned is the order; every later code is a basket of that order, and finishing sends the
 * baskets to the server.
 */
public class BasketsAssignment extends BaseActivity implements BasketsAssignmentFragment.Listener,
        BasePickingCameraFragment.PickingCameraFragmentListener {

    /**
     * Set in the same call that sets orderId, so it is non-null whenever orderId is. Later scans
     * read it.
     */
    private BasketsAssignmentFragment basketsAssignmentFragment;
    /**
     * Null while the search screen waits for the order code.
     */
    private String orderId;
    private View progressBar;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BasketsAssignment.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baskets_assignment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBar);

        // The activity starts on the search screen, and orderId stays null until checkBarcode
        // receives the first code.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new BasketsAssignmentSearchFragment())
                .commit();
    }

    @Override
    protected boolean usesScanner() {
        return true;
    }

    /**
     * synchronized so that a scanner delivery and a camera delivery cannot both see orderId as
     * null and both take the first-code branch. For example, scanning A and then B gives orderId A
     * and adds B as a basket.
     */
    @Override
    protected synchronized void checkBarcode(String code) {
        if (orderId == null) {
            orderId = code;
            basketsAssignmentFragment = new BasketsAssignmentFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, basketsAssignmentFragment)
                    .commit();
        } else {
            // Reaches the fragment instance that was created on the first scan, whatever the state
            // of its commit.
            basketsAssignmentFragment.addBasketCode(code);
        }
    }

    @Override
    protected void showLoading() {
        // Posted to the UI thread because it is called from inside the network callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * message is a string resource id. Posting to the UI thread lets the network callback call
     * this from its own thread.
     */
    private void showError(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(R.id.fragment_container), message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the camera over the current screen; back or a scan closes it.
     */
    public void openCamera(View view) {
        // add, rather than replace, keeps the current screen underneath. The back stack entry lets
        // onSingleCodeScanned pop the camera before the code is handled.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, SinglePickingCameraFragment.getInstance(this, DataHolder.getInstance().getScanditKey()))
                .addToBackStack(null)
                .commit();
    }

    /**
     * On success the screen closes and the caller is shown again.
     */
    @Override
    public void onFinishAssignmentClicked(List<String> basketCodes) {
        // The bar is shown before the request and hidden first in both callbacks, so every path
        // ends with it gone.
        showLoading();
        api.assignBasketsToOrder(orderId, basketCodes, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
                showError(R.string.connection_error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                hideLoading();
                // Only the status is needed, so it is read before close releases the response body
                // and its connection.
                final boolean isSuccessful = response.isSuccessful();
                response.close();
                // On failure nothing is finished, and orderId is kept for another attempt.
                if (!isSuccessful) {
                    showError(R.string.unexpected_error);
                    return;
                }
                // finish must run on the UI thread, and it returns to the screen that started this
                // one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BasketsAssignment.this, R.string.baskets_assignment_done, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onSingleCodeScanned(String code) {
        // The pop is queued before any replace that checkBarcode commits, so the camera leaves
        // first.
        getSupportFragmentManager().popBackStack();
        checkBarcode(code);
    }

    /**
     * Only single scans are used here, and the other camera modes do nothing.
     */
    @Override
    public void onBasketCodeScanned(String code) {
    }

    @Override
    public void onFreePickingCodeScanned(String code) {
    }

    @Override
    public void onSubstituteCodeScanned(String code) {
    }
}
