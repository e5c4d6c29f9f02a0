/*
 * Lists pending orders. Each holder gets the adapter as its listener, and the adapter passes
 * onPendingOrderSelected on to the host listener given in the constructor. The orders are held in
 * the adapter's own list. setPendingOrders replaces them and redraws, and getPendingOrders returns
 * a new list, so callers can't change the adapter's contents.
 */
package com.dalnetia.janis.picking.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.viewholders.PendingOrdersViewHolder;
import com.dalnetia.janis.picking.models.PendingOrder;

import java.util.ArrayList;

public class PendingOrdersAdapter extends RecyclerView.Adapter<PendingOrdersViewHolder> implements PendingOrdersViewHolder.Listener {

    /**
     * The adapter's own list, filled by the constructor and by setPendingOrders.
     */
    private final ArrayList<PendingOrder> pendingOrders = new ArrayList<>();

    private final PendingOrdersViewHolder.Listener listener;

    public PendingOrdersAdapter(PendingOrdersViewHolder.Listener listener, ArrayList<PendingOrder> pendingOrders) {
        this.listener = listener;
        this.pendingOrders.addAll(pendingOrders);
    }

    @NonNull
    @Override
    public PendingOrdersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View pendingOrderItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_order_item, parent, false);

        // The holder gets the adapter rather than the host listener, so every selection passes
        // through onPendingOrderSelected.
        return new PendingOrdersViewHolder(pendingOrderItemView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingOrdersViewHolder holder, int position) {
        holder.bind(pendingOrders.get(position));
    }

    @Override
    public int getItemCount() {
        return pendingOrders.size();
    }

    public ArrayList<PendingOrder> getPendingOrders() {
        // A new list on every call, but the PendingOrder objects inside it are shared.
        return new ArrayList<>(pendingOrders);
    }

    public void setPendingOrders(ArrayList<PendingOrder> pendingOrders) {
        this.pendingOrders.clear();
        this.pendingOrders.addAll(pendingOrders);
        notifyDataSetChanged();
    }

    @Override
    public void onPendingOrderSelected(PendingOrder pendingOrder) {
        listener.onPendingOrderSelected(pendingOrder);
    }

}
