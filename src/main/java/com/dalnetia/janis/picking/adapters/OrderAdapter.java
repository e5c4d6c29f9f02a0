/*
 * Shows a mixed list of orders and rounds in a ListView and chooses a view holder from the runtime
 * class of each entry. An Order gets an OrderViewHolder and any other BaseOrder gets a
 * RoundViewHolder. Each holder builds its own view from the context and binds its entry together
 * with the shared client, and getView returns that holder's view. The adapter keeps its own copy
 * of the list, which updateOrders replaces and hasActiveOrder scans.
 */
package com.dalnetia.janis.picking.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.adapters.viewholders.BaseOrderViewHolder;
import com.dalnetia.janis.picking.adapters.viewholders.OrderViewHolder;
import com.dalnetia.janis.picking.adapters.viewholders.RoundViewHolder;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;

public class OrderAdapter extends BaseAdapter {

    /**
     * Must equal the number of distinct values getItemViewType returns.
     */
    private static final int TYPE_MAX_COUNT = 2;

    public static final int TYPE_ORDER = 0;

    public static final int TYPE_ROUND = 1;

    private final ArrayList<BaseOrder> list = new ArrayList<>();

    private final Context context;

    private final Client client;

    /**
     * A null list leaves the adapter empty.
     */
    public OrderAdapter(Context context, ArrayList<BaseOrder> list, Client client) {
        this.context = context;

        if (list != null) {
            this.list.addAll(list);
        }

        this.client = client;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not an Order gets TYPE_ROUND, not only Round instances.
        return list.get(position) instanceof Order ? TYPE_ORDER : TYPE_ROUND;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public BaseOrder getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        BaseOrderViewHolder viewHolder;

        // A recycled view of the other type can't be reused
        if (convertView != null && (int)convertView.getTag(R.id.TAG_VIEW_HOLDER_TYPE) != type) {
            // Setting it to null forces a new holder of the matching type to be built below.
            convertView = null;
        }

        if (convertView != null) {
            // Reuses the holder stored on the recycled row.
            viewHolder = (BaseOrderViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        } else {
            if (type == TYPE_ROUND) {
                viewHolder = new RoundViewHolder(context);
            } else {
                viewHolder = new OrderViewHolder(context);
            }
        }

        BaseOrder order = list.get(position);

        Utils.log("is Round "+order.getVtexId()+" "+(order instanceof Round));

        viewHolder.bindView(order, client);

        return viewHolder.getView();
    }

    /**
     * Replaces the contents without calling notifyDataSetChanged, so the caller has to trigger the
     * redraw.
     */
    public void updateOrders(ArrayList<BaseOrder> orders) {
        list.clear();
        list.addAll(orders);
    }

    /**
     * Stops at the first active entry and returns false for an empty list.
     */
    public boolean hasActiveOrder() {
        boolean active = false;

        int i = 0;

        while (i < list.size() && !active) {
            active = list.get(i).isActive();
            i++;
        }

        return active;
    }

}
