/*
 * Shows a list of picking-info strings in a RecyclerView and hands the host activity's
 * PickingInfoListAdapter.Listener to the adapter. The host must implement that interface: onAttach
 * captures it, and onViewCreated passes it to the adapter. The toolbar height and the string list
 * are read only in onViewCreated, so callers set both before the view is created.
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
import com.dalnetia.janis.picking.adapters.PickingInfoListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PickingInfoVerificationFragment extends Fragment {

    public static final String TAG = "PickingInfoVerificationFragment";

    private PickingInfoListAdapter.Listener mListener;
    private int toolbarHeight;
    /**
     * Final and append-only: setPickingInfoList adds to it and never clears it, so calling it
     * twice with ["a"] leaves ["a", "a"].
     */
    private final List<String> pickingInfoList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_picking_info_verification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(0, toolbarHeight, 0, getResources().getDimensionPixelSize(R.dimen.buttonHeight_small));

        // The adapter is rebuilt each time the view is created, from whatever pickingInfoList and
        // mListener hold at that moment.
        RecyclerView list = view.findViewById(R.id.picking_info_list);
        PickingInfoListAdapter adapter = new PickingInfoListAdapter(mListener);
        adapter.setData(pickingInfoList);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the interface fails at once with a RuntimeException,
        // rather than later in the adapter.
        if (context instanceof PickingInfoListAdapter.Listener) {
            mListener = (PickingInfoListAdapter.Listener) context;
        } else throw new RuntimeException(context.toString()
                + " must implement PickingInfoListAdapter.Listener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment does not keep the activity reachable; a view created
        // afterwards would get a null listener.
        mListener = null;
    }

    /**
     * Used as the top margin of the root view in onViewCreated; a call made after that has no
     * effect until the view is recreated.
     */
    public void setToolbarHeight(int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
    }

    public void setPickingInfoList(List<String> pickingInfoList) {
        this.pickingInfoList.addAll(pickingInfoList);
    }
}
