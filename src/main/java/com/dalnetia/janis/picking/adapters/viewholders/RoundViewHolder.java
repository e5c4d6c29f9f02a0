/*
 * Extends the base order row for a picking round, adding its sector, its order count and, when the
 * client's showRoundOrderIds call returns true, a short list of order ids. The constructor passes
 * the round layout and its sub-layout ids to the base holder and tags the item view with this
 * holder and a type value. bindView lets the base class bind first, then casts the order to Round.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Round;

public class RoundViewHolder extends BaseOrderViewHolder {

    private final TextView pickingGroup;
    private final TextView roundOrders;
    private final View roundOrdersListWrapper;
    private final TextView roundOrdersList;
    /**
     * Caps how many order ids are listed; the loop's index-1 checks rely on this cap being two.
     */
    private static final int MAX_ROUND_ORDERS = 2;

    public RoundViewHolder(Context context) {
        super(context,
                R.layout.sublayout_picking_round,
                R.id.sublayout_picking_round_info_layout,
                R.id.sublayout_picking_more_info_layout,
                R.id.sublayout_picking_round_more_info);

        pickingGroup = itemView.findViewById(R.id.pickingGroup);
        roundOrders = itemView.findViewById(R.id.roundOrders);
        roundOrdersList = itemView.findViewById(R.id.roundOrdersList);
        roundOrdersListWrapper = itemView.findViewById(R.id.roundOrdersListWrapper);

        itemView.setTag(R.id.TAG_VIEW_HOLDER, this);
        itemView.setTag(R.id.TAG_VIEW_HOLDER_TYPE, 1);
    }

    @Override
    public void bindView(BaseOrder baseOrder, Client client) {
        super.bindView(baseOrder, client);

        Round round = (Round) baseOrder;
        pickingGroup.setText(round.getSector());
        roundOrders.setText(String.valueOf(round.getTotalOrders()));

        // The wrapper and list views are null-checked because findViewById returns null when the
        // inflated layout lacks them.
        if ((Boolean) client.call("showRoundOrderIds") && roundOrdersListWrapper != null && roundOrdersList != null) {
            StringBuilder sb = new StringBuilder();
            int totalOrders = round.getOrdersId().size();
            // With three orders this gives the first id, a comma and line break, the second id,
            // then ", ..."; with one order only its id; with none an empty string.
            for (int i = 0; i < Math.min(MAX_ROUND_ORDERS, totalOrders); i++) {
                if (i == 1) {
                    //add line break after first item
                    sb.append(",\n");
                }
                sb.append(round.getOrder(i).getVtexId());
                if (i == 1 && totalOrders > MAX_ROUND_ORDERS) {
                    sb.append(", ...");
                }
            }
            roundOrdersListWrapper.setVisibility(View.VISIBLE);
            roundOrdersList.setText(sb.toString());
        }
    }
}
