/*
 * Shows picking info strings as a checklist. Tapping a row toggles its string in
 * checkedPickingInfoList. Unchecking calls onItemUnchecked, and checking calls onAllItemsChecked
 * once the checked count equals the item count. Holders get the adapter as their listener, and
 * each bind passes the string together with whether it is currently checked. Items are matched by
 * string value, so equal strings share one checked state.
 */
package com.dalnetia.janis.picking.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.viewholders.PickingInfoViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PickingInfoListAdapter extends RecyclerView.Adapter<PickingInfoViewHolder> implements PickingInfoViewHolder.Listener {

    public interface Listener {
        void onItemUnchecked();
        void onAllItemsChecked();
    }

    private final Listener listener;

    private final List<String> pickingInfoList = new ArrayList<>();

    /**
     * Strings checked so far, compared with equals.
     */
    private final List<String> checkedPickingInfoList = new ArrayList<>();

    public PickingInfoListAdapter(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public PickingInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View pickingInfoItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.picking_info_item, parent, false);

        return new PickingInfoViewHolder(this, pickingInfoItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PickingInfoViewHolder holder, int position) {
        String pickingInfo = pickingInfoList.get(position);
        // The checked state comes from membership in the list, so a recycled holder always shows
        // the current state of its new item.
        holder.setData(pickingInfo, checkedPickingInfoList.contains(pickingInfo));
    }

    @Override
    public int getItemCount() {
        return pickingInfoList.size();
    }

    /**
     * Appends rather than replaces and doesn't notify, so calling it twice keeps the earlier
     * items.
     */
    public void setData(List<String> pickingInfoList) {
        this.pickingInfoList.addAll(pickingInfoList);
    }

    @Override
    public void onItemClicked(String pickingInfo) {
        // remove returns true only when the string was present, so one call both tests whether the
        // item was checked and unchecks it.
        if (checkedPickingInfoList.remove(pickingInfo)) {
            listener.onItemUnchecked();
        } else {
            checkedPickingInfoList.add(pickingInfo);

            // Example: with three items, checking the third distinct one makes both sizes 3 and
            // fires onAllItemsChecked. Unchecking one and checking it again fires it again.
            if (checkedPickingInfoList.size() == pickingInfoList.size()) {
                listener.onAllItemsChecked();
            }
        }
    }

}
