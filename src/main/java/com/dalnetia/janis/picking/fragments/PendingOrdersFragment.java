/*
 * Lists the employee's pending orders fetched from the API, with pull-to-refresh and two switches
 * that filter by whether the client confirmed the order. The full result set is kept in
 * pendingOrders, and updateAdapter builds a filtered copy for the adapter each time the data or
 * the filter changes. The filter is the tri-state hidePendingOrders: null shows every order, true
 * only orders confirmed by the client, false only unconfirmed ones. Network callbacks post their
 * UI work with runOnUiThread, and the host activity must implement Listener to follow requests and
 * receive order selections.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.PendingOrdersAdapter;
import com.dalnetia.janis.picking.adapters.viewholders.PendingOrdersViewHolder;
import com.dalnetia.janis.picking.models.PendingOrder;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Response;

public class PendingOrdersFragment extends Fragment implements PendingOrdersViewHolder.Listener, CompoundButton.OnCheckedChangeListener {

    /**
     * Extends the results fragment's listener, so one host activity can serve both the list and
     * the detail screen.
     */
    public interface Listener extends PendingOrderResultsFragment.Listener {
        void onPendingOrderSelected(PendingOrder pendingOrder);
    }

    private Listener listener;
    /**
     * Unfiltered orders from the last fetch; the adapter never holds this list, only the filtered
     * copy from updateAdapter.
     */
    private final ArrayList<PendingOrder> pendingOrders = new ArrayList<>();

    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout linearLayoutNoResults;
    SwitchCompat hidePendingOrdersSwitch;
    SwitchCompat showPendingOrdersSwitch;
    /**
     * Tri-state filter: null keeps all orders, true keeps confirmed ones, false keeps unconfirmed
     * ones; it starts null, so the first load shows everything.
     */
    Boolean hidePendingOrders;

    private PendingOrdersAdapter pendingOrdersAdapter;
    private JanisApi janisApi;

    public PendingOrdersFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pending_orders, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created only once and reused when the view is rebuilt, for example when
        // returning from the back stack.
        if (pendingOrdersAdapter == null){
            pendingOrdersAdapter = new PendingOrdersAdapter(this, pendingOrders);
        }

        RecyclerView recyclerViewPendingOrders = view.findViewById(R.id.pending_orders_recycler_view);
        recyclerViewPendingOrders.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewPendingOrders.setAdapter(pendingOrdersAdapter);

        linearLayoutNoResults = view.findViewById(R.id.pending_orders_no_results_wrapper);
        hidePendingOrdersSwitch = view.findViewById(R.id.hide_pending_orders_switch);
        showPendingOrdersSwitch = view.findViewById(R.id.show_pending_orders_switch);

        swipeRefreshLayout = view.findViewById(R.id.pending_orders_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        janisApi = new JanisApi(getContext(),
                (String)Utils.getActiveClient(getContext()).call("getAPIUrl", new Object[] {}),
                DataHolder.getInstance().getEmployeeId(),
                Utils.getActiveClient(getContext()));

        hidePendingOrdersSwitch.setOnCheckedChangeListener(this);
        showPendingOrdersSwitch.setOnCheckedChangeListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPendingOrders();
            }
        });

        // Each new view triggers a fresh fetch, so coming back to the list reloads it.
        getPendingOrders();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context + " must implement PendingOrdersFragment.Listener");
        }
    }

    /**
     * Empties the list and refreshes the adapter, which also makes the no-results view visible.
     */
    public void clearPendingOrders() {
        this.pendingOrders.clear();
        this.updateAdapter();
    }

    /**
     * The host is told a request started before anything else, and the old list is dropped
     * immediately; the adapter is only updated once the response has been handled.
     */
    private void getPendingOrders() {
        listener.onRequestStart();
        pendingOrders.clear();

        janisApi.getPendingOrders(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the pull-to-refresh spinner if this fetch came from a swipe, then
                        // shows the empty state and a connection error.
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        linearLayoutNoResults.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        listener.onRequestFinish();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) throws IOException {
                // If the fragment has lost its activity the result cannot be shown, but the
                // response is still closed to free the connection.
                if (getActivity() == null) {
                    response.close();
                    return;
                }

                // Parsing happens on the callback thread; an unsuccessful status or missing body
                // leaves the list empty, which later shows the no-results view.
                final ArrayList<PendingOrder> parsedPendingOrders = new ArrayList<>();
                try {
                    if(response.isSuccessful() && response.body() != null) {
                        parsedPendingOrders.addAll(janisApi.parsePendingOrders(response.body().string()));
                    }
                } finally {
                    // The finally block closes the response even if reading or parsing the body
                    // throws.
                    response.close();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // The list is replaced on the UI thread, where the adapter also reads it,
                        // and then refiltered.
                        pendingOrders.clear();
                        pendingOrders.addAll(parsedPendingOrders);
                        updateAdapter();
                        listener.onRequestFinish();
                    }
                });
            }
        });
    }
    /**
     * With orders A (confirmed) and B (not confirmed): null keeps A and B, true keeps only A,
     * false keeps only B; an empty result shows the no-results view.
     */
    private void updateAdapter() {
        ArrayList<PendingOrder> filteredPendingOrders = new ArrayList<>();

        for (PendingOrder pendingOrder : pendingOrders) {
            if(hidePendingOrders == null ||
                    (hidePendingOrders && pendingOrder.wasConfirmedByClient()) ||
                    (!hidePendingOrders && !pendingOrder.wasConfirmedByClient())) {
                filteredPendingOrders.add(pendingOrder);
            }
        }

        pendingOrdersAdapter.setPendingOrders(filteredPendingOrders);
        linearLayoutNoResults.setVisibility(filteredPendingOrders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPendingOrderSelected(PendingOrder pendingOrder) {
        listener.onPendingOrderSelected(pendingOrder);
    }

    /**
     * The two switches behave like mutually exclusive toggles over the tri-state filter.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SwitchCompat switchToChange;

        if (compoundButton.getId() == showPendingOrdersSwitch.getId()){
            switchToChange = hidePendingOrdersSwitch;
            // The show switch moves null or true to false, and false back to null, so switching it
            // off again returns to showing all orders.
            hidePendingOrders = (hidePendingOrders == null || hidePendingOrders) ? false : null;
        } else if  (compoundButton.getId() == hidePendingOrdersSwitch.getId()){
            switchToChange = showPendingOrdersSwitch;
            // The hide switch mirrors this: null or false becomes true, and true returns to null.
            hidePendingOrders = (hidePendingOrders == null || !hidePendingOrders) ? true : null;
        } else {
            return;
        }

        // With hide on (true), turning show on sets the filter to false and unchecks hide; its
        // listener is detached meanwhile so this method does not run again and flip the filter a
        // second time.
        if (switchToChange.isChecked()) {
            switchToChange.setOnCheckedChangeListener(null);
            switchToChange.setChecked(false);
            switchToChange.setOnCheckedChangeListener(this);
        }

        updateAdapter();
    }


}
