/*
 * Lists the products of one pending order and lets the picker open its details or confirm it with
 * the server. The order travels into the fragment as JSON in its arguments and is rebuilt when the
 * view is created, which also sets up the product list, the API client and the two click handlers.
 * Confirming brackets an asynchronous request between the host's onRequestStart and
 * onRequestFinish, and success is reported through onPendingOrderConfirmed. All outcomes reach the
 * host activity, which must implement Listener.
 */
package com.dalnetia.janis.picking.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.PendingOrderInfoAdapter;
import com.dalnetia.janis.picking.models.PendingOrder;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class PendingOrderProductsFragment extends Fragment {

    /**
     * onRequestStart and onRequestFinish, used around the confirm request, come from the inherited
     * listener.
     */
    public interface Listener extends PendingOrderResultsFragment.Listener{
        void onPendingOrderDetailsSelected(PendingOrder pendingOrder);
        void onPendingOrderConfirmed();
        void onPendingOrderError();
    }

    private static final String PENDING_ORDER_TAG = "current_pending_order";

    private PendingOrderInfoAdapter pendingOrderInfoAdapter;
    private Listener listener;
    private PendingOrder pendingOrder;
    private JanisApi janisApi;

    private TextView pendingOrderNumber;
    private TextView buttonConfirmPendingOrder;
    private ImageView pendingOrderDetails;

    public static PendingOrderProductsFragment newInstance(PendingOrder pendingOrder) {
        PendingOrderProductsFragment pendingOrderInfoFragment = new PendingOrderProductsFragment();

        Bundle args = new Bundle();
        // The order is serialized with Gson so it can sit in the Bundle and survive fragment
        // recreation; onViewCreated rebuilds it from this string.
        args.putString(PENDING_ORDER_TAG, new Gson().toJson(pendingOrder));
        pendingOrderInfoFragment.setArguments(args);

        return pendingOrderInfoFragment;
    }

    public PendingOrderProductsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_order_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments, or arguments that yield no order, the host gets onPendingOrderError
        // and no views or handlers are wired.
        this.pendingOrder = getArguments() != null
            ? new Gson().fromJson(getArguments().getString(PENDING_ORDER_TAG), PendingOrder.class)
            : null;
        if (this.pendingOrder == null) {
            listener.onPendingOrderError();
            return;
        }

        // Created once and kept across view recreations, so it keeps the product list of the first
        // order it was built with.
        if (this.pendingOrderInfoAdapter == null) {
            this.pendingOrderInfoAdapter = new PendingOrderInfoAdapter(pendingOrder.getProducts());
        }

        RecyclerView rv = view.findViewById(R.id.pending_order_products_recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(this.pendingOrderInfoAdapter);

        pendingOrderNumber = view.findViewById(R.id.pending_order_product_lists_number);
        buttonConfirmPendingOrder = view.findViewById(R.id.pending_order_confirm_button);
        pendingOrderDetails = view.findViewById(R.id.pending_order_details_button);

        // The API base URL is the string returned by the active client's call("getAPIUrl"), and
        // requests are made on behalf of the employee held by DataHolder.
        this.janisApi = new JanisApi(
            getContext(),
            (String) Utils.getActiveClient(getContext()).call("getAPIUrl"),
            DataHolder.getInstance().getEmployeeId(),
            Utils.getActiveClient(getContext())
        );

        pendingOrderNumber.setText(getString(R.string.pendingOrderInfoNumber, this.pendingOrder.getSequenceId()));
        pendingOrderDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPendingOrderDetailsSelected(pendingOrder);
            }
        });

        // Confirming is possible only once the client has confirmed the order; otherwise the
        // button stays disabled.
        buttonConfirmPendingOrder.setEnabled(pendingOrder.wasConfirmedByClient());
        buttonConfirmPendingOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmClicked();
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Listener, otherwise attaching fails with a RuntimeException.
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        } else {
            throw new RuntimeException(context + " must implement PendingOrderInfoFragment.Listener");
        }
    }

    private void onConfirmClicked() {
        // onRequestStart is always matched by onRequestFinish, from either the failure or the
        // response callback.
        listener.onRequestStart();

        this.janisApi.sendConfirmationOfPendingOrder(this.pendingOrder.getSequenceId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onRequestFinish();
                e.printStackTrace();
                Log.d(Utils.LOG, "ERROR SENDING CONFIRM OF PENDING ORDER: " + e.getMessage());
                // This runs on the HTTP thread, so the toast goes to the UI thread of the activity
                // that the fragment is still attached to.
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Unlike onFailure, this makes no hop to the UI thread, so the listener runs on
                // the thread that delivers the response; a non-success status only ends the
                // request, with no error shown.
                listener.onRequestFinish();
                if (response.isSuccessful()) {
                    listener.onPendingOrderConfirmed();
                }
            }
        });
    }




}
