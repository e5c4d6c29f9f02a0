package com.dalnetia.janis.picking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.fragments.PendingOrderProductsFragment;
import com.dalnetia.janis.picking.fragments.PendingOrderResultsFragment;
import com.dalnetia.janis.picking.fragments.PendingOrdersFragment;
import com.dalnetia.janis.picking.models.PendingOrder;
import com.google.android.material.snackbar.Snackbar;

/**
 * Pending orders screen, opened from the order summary drawer. The fragments make their own
 * requests; this activity moves between the list, the products of one order and its details, and
 * shows the progress bar while a request runs.
 */
public class PendingOrdersActivity extends BaseActivity implements PendingOrdersFragment.Listener,
        PendingOrderProductsFragment.Listener {

    private View progressBar;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PendingOrdersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_orders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBar);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new PendingOrdersFragment())
                .commit();
    }

    /**
     * Each step goes on the back stack, so back returns to the previous one.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Posted to the UI thread, because the fragments call the request listeners from OkHttp
     * callbacks.
     */
    @Override
    protected void showLoading() {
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

    @Override
    public void onRequestStart() {
        showLoading();
    }

    @Override
    public void onRequestFinish() {
        hideLoading();
    }

    @Override
    public void onPendingOrderSelected(PendingOrder pendingOrder) {
        showFragment(PendingOrderProductsFragment.newInstance(pendingOrder));
    }

    @Override
    public void onPendingOrderDetailsSelected(PendingOrder pendingOrder) {
        showFragment(PendingOrderResultsFragment.newInstance(pendingOrder));
    }

    /**
     * Going back to the list builds its view again, which reloads the pending orders.
     */
    @Override
    public void onPendingOrderConfirmed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onPendingOrderError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(R.id.fragment_container), R.string.unexpected_error, Snackbar.LENGTH_SHORT).show();
                getSupportFragmentManager().popBackStack();
            }
        });
    }
}
