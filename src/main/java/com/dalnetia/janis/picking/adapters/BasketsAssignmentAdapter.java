/*
 * Lists scanned basket codes in a RecyclerView and lets each row remove its code. The adapter
 * keeps its own copy of the codes, and getBasketCodes hands out another copy, so outside lists and
 * the adapter's list do not share changes. Rows call removeBasketCode on this adapter, which then
 * reports the remaining count to its own Listener.
 */
package com.dalnetia.janis.picking.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.viewholders.BasketAssignmentViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BasketsAssignmentAdapter extends RecyclerView.Adapter<BasketAssignmentViewHolder>
        implements BasketAssignmentViewHolder.Listener {

    public interface Listener {
        void onBasketCodeRemoved(int totalBaskets);
    }

    private final Listener listener;
    private final List<String> basketCodes = new ArrayList<>();

    public BasketsAssignmentAdapter(Listener listener, ArrayList<String> basketCodes) {
        this.listener = listener;
        this.basketCodes.addAll(basketCodes);
    }

    @NonNull
    @Override
    public BasketAssignmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BasketAssignmentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.basket_assignment_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(@NonNull BasketAssignmentViewHolder holder, int position) {
        // The position is passed to the holder so that it can name the index to remove.
        holder.bind(basketCodes.get(position), position);
    }

    @Override
    public int getItemCount() {
        return basketCodes.size();
    }

    public void addBasketCode(String code) {
        basketCodes.add(code);
        notifyDataSetChanged();
    }

    public List<String> getBasketCodes() {
        return new ArrayList<>(basketCodes);
    }

    @Override
    public void removeBasketCode(int index) {
        basketCodes.remove(index);
        notifyDataSetChanged();
        // Reports the count after removal, so removing the last code reports 0; an index out of
        // range throws before this runs.
        listener.onBasketCodeRemoved(basketCodes.size());
    }
}
