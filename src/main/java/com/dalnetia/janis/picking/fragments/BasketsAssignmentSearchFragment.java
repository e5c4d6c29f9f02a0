/*
 * Inflates the baskets assignment search layout and adds no behaviour or state of its own.
 */
package com.dalnetia.janis.picking.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;

public class BasketsAssignmentSearchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_baskets_assignment_search, container, false);
    }

}
