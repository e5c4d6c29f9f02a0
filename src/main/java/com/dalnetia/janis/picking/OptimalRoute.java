/*
 * Collects product codes in the order they are scanned, from the scanner path or the camera
 * fragment. When the route fragment asks to finish, the codes are sent together with the stored
 * store id. productCodes is the shared list: checkBarcode appends to it, onFinish sends it, and
 * the success callback reports its size back to the fragment. onContinue then closes the screen.
 * Network callbacks route loading, errors and the fragment update through runOnUiThread.
 */
package com.dalnetia.janis.picking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.OptimalRouteFragment;
import com.dalnetia.janis.picking.fragments.SinglePickingCameraFragment;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Optimal-route screen, opened from the order summary drawer. Products are scanned in the order
 * they are met along the store, and on finish the codes go to the server as the route of the store
 * saved by the order summary.
 */
public class OptimalRoute extends BaseActivity implements OptimalRouteFragment.Listener,
        BasePickingCameraFragment.PickingCameraFragmentListener {

    private OptimalRouteFragment optimalRouteFragment;
    /**
     * Nothing here clears the list, so onFinish always sends every code scanned since the screen
     * opened.
     */
    private final ArrayList<String> productCodes = new ArrayList<>();
    private View progressBar;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OptimalRoute.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optimal_route);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBar);

        // Kept in a field because checkBarcode and the success callback call it directly.
        optimalRouteFragment = new OptimalRouteFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, optimalRouteFragment)
                .commit();
    }

    @Override
    protected boolean usesScanner() {
        return true;
    }

    /**
     * Every code is kept in scan order, repeated ones included.
     */
    @Override
    protected synchronized void checkBarcode(String code) {
        productCodes.add(code);
        // Only notifies the fragment, since the codes themselves stay in productCodes.
        optimalRouteFragment.onCodeScanned();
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
     * message is a string resource id, and it is posted so that the network callback can call this
     * method.
     */
    private void showError(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(R.id.fragment_container), message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onManual() {
        // The manual-code fragment is looked up in its own container. When it is not there, the
        // tap does nothing.
        ManualCode fragment = (ManualCode) getSupportFragmentManager().findFragmentById(R.id.manual_fragment_keyboard);
        if (fragment != null) {
            fragment.toggleKeyboard();
        }
    }

    /**
     * The camera goes on the back stack, so back or a scan returns to the route.
     */
    @Override
    public void onCamera() {
        // add keeps the route fragment alive underneath, so its scan count survives while the
        // camera is open.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, SinglePickingCameraFragment.getInstance(this, DataHolder.getInstance().getScanditKey()))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFinish() {
        showLoading();
        // The store id is read from the shared preference "store", and the list is sent in scan
        // order.
        api.sendOptimalRoute(SharedPrefs.getString(this, "store"), productCodes, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
                showError(R.string.connection_error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                hideLoading();
                // The status is read before close releases the response body and its connection.
                final boolean isSuccessful = response.isSuccessful();
                response.close();
                if (!isSuccessful) {
                    showError(R.string.unexpected_error);
                    return;
                }
                // Reports how many codes were sent. For example, three scans that include one
                // repeat give 3.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        optimalRouteFragment.optimalRouteFinished(productCodes.size());
                    }
                });
            }
        });
    }

    @Override
    public void onContinue() {
        // Closing is left to the fragment's continue action, which follows the success message.
        finish();
    }

    @Override
    public void onSingleCodeScanned(String code) {
        // The pop is queued first so the camera is gone before the code is added.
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
