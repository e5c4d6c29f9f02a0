/*
 * Weighing screen with the same behaviour as BaseWeighableFragment but its own layout, which must
 * contain every view ID that the base onViewCreated looks up, since each one is used right after
 * lookup.
 */
package com.dalnetia.janis.picking.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnetia.janis.picking.R;

public class PerfectPickingWeighableFragment extends BaseWeighableFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.fragment_weighable_perfect_picking, container, false);
    }
}
