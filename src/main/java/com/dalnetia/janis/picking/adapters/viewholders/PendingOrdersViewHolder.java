/*
 * Binds one pending order into a list row and reports when its products button is tapped. The
 * constructor looks up the row's views once. bind fills them from the order, picking the state
 * text and icon by whether the client confirmed it, and stores the order as the row's tag. The
 * button's click handler reads that tag back and passes the order to the Listener supplied by
 * whoever builds the row.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.PendingOrder;
import com.dalnetia.janis.picking.utils.Utils;

public class PendingOrdersViewHolder extends RecyclerView.ViewHolder  {

    public interface Listener{
        public void onPendingOrderSelected(PendingOrder pendingOrder);
    }

    private final Listener listener;

    private final TextView pendingOrderNumber;
    private final TextView pendingOrderState;
    private final ImageView pendingOrderStateIcon;
    private final TextView pendingOrderShippingLabel;
    private final TextView pendingOrderShippingEstimateDate;
    private final TextView checkPendingOrderButton;

    /**
     * The listener is called with no null check on every button tap, so a non-null one must be
     * passed.
     */
    public PendingOrdersViewHolder(View itemView, final Listener listener) {
        super(itemView);
        this.listener = listener;
        pendingOrderNumber = itemView.findViewById(R.id.pending_order_number);
        pendingOrderState = itemView.findViewById(R.id.pending_order_state_text);
        pendingOrderStateIcon = itemView.findViewById(R.id.pending_order_state_icon);
        pendingOrderShippingLabel = itemView.findViewById(R.id.pending_order_shipping_text);
        pendingOrderShippingEstimateDate = itemView.findViewById(R.id.pending_order_shipping_estimate_text);
        checkPendingOrderButton = itemView.findViewById(R.id.pending_order_products_button);

    }

    public void bind(PendingOrder pendingOrder){
        pendingOrderNumber.setText(pendingOrder.getSequenceId());
        // Text and icon both follow wasConfirmedByClient: confirmed orders get the answered icon,
        // others the not-answered one.
        pendingOrderState.setText(pendingOrder.wasConfirmedByClient() ? R.string.pendingOrder_confirmed : R.string.pendingOrder_not_confirmed);
        int iconRes = pendingOrder.wasConfirmedByClient() ? R.drawable.icn_pending_order_answered : R.drawable.icn_pending_order_not_answered;
        pendingOrderStateIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), iconRes));

        pendingOrderShippingLabel.setText(pendingOrder.getShipping());
        String shippingDate = Utils.buildShippingDateString(itemView.getContext(), pendingOrder);
        pendingOrderShippingEstimateDate.setText(shippingDate);
        // The tag is set on each bind, so a tap always resolves to the order most recently bound
        // to this reused row.
        itemView.setTag(pendingOrder);
        checkPendingOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPendingOrderSelected((PendingOrder) itemView.getTag());
            }
        });
    }

}
