/*
 * Lists the basket codes assigned so far and lets the user finish once at least one code is
 * present. Codes passed to setBasketCodes seed the adapter, and scanned codes arrive through
 * addBasketCode. The adapter reports removals back, so the finish button tracks whether the list
 * is empty. Tapping finish hands the adapter's codes to the host Listener, which onAttach
 * requires.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.BasketsAssignmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class BasketsAssignmentFragment extends Fragment implements View.OnClickListener, BasketsAssignmentAdapter.Listener {

    private Listener listener;

    private View finishButton;

    private BasketsAssignmentAdapter adapter;

    /**
     * Fill this through setBasketCodes before the first onViewCreated, when the adapter is built
     * from it.
     */
    private final ArrayList<String> initialBasketCodes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_baskets_assignment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is kept in a field across view recreation, so its codes last as long as the
        // fragment instance.
        if (adapter == null) adapter = new BasketsAssignmentAdapter(this, initialBasketCodes);

        RecyclerView basketsList = view.findViewById(R.id.basketsList);
        basketsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        basketsList.setAdapter(adapter);

        finishButton = view.findViewById(R.id.finishButton);
        finishButton.setOnClickListener(this);
        finishButton.setEnabled(!adapter.getBasketCodes().isEmpty());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement BasketsAssignmentFragment.Listener");
        }
    }

    public void setBasketCodes(ArrayList<String> basketCodes) {
        initialBasketCodes.addAll(basketCodes);
    }


    public void addBasketCode(String basketCode) {
        adapter.addBasketCode(basketCode);
        // A size of 1 means the list just went from empty to non-empty. This method needs the view
        // to exist, because adapter and finishButton are set in onViewCreated.
        if (adapter.getBasketCodes().size() == 1) {
            finishButton.setEnabled(true);
        }
    }

    public List<String> getBasketCodes() {
        return adapter.getBasketCodes();
    }

    @Override
    public void onClick(View v) {
        listener.onFinishAssignmentClicked(adapter.getBasketCodes());
    }

    @Override
    public void onBasketCodeRemoved(int basketsCount) {
        // Removing the last basket disables finishing.
        finishButton.setEnabled(basketsCount > 0);
    }

    public interface Listener {

        void onFinishAssignmentClicked(List<String> basketCodes);

    }
}
