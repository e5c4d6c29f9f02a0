/*
 * Base holder for order rows that inflates its own layout instead of extending
 * RecyclerView.ViewHolder and exposes the root through getView. It binds the fields common to all
 * orders: the order number or pre-picking round title, the product count, the active colour, the
 * repicking flag and the order id as the root's tag. A tap on the optional more-info area toggles
 * isShowing and swaps the icon and the detail visibility. bindView reapplies that state.
 * Subclasses pass in the layout and the three view ids and use the protected colours and views.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.utils.Utils;

public class BaseOrderViewHolder {

    protected final TextView orderItems;
    protected final int greyColor;
    protected final int primaryColor;
    protected View itemView;
    private final TextView orderNumber;
    private final TextView repickingFlag;
    private final View infoLayout;
    private final View moreInfo;
    /**
     * Expanded state of the detail section. It belongs to the holder rather than to an order,
     * because bindView reads it but never resets it.
     */
    private boolean isShowing = false;
    protected Context context;

    protected BaseOrderViewHolder(Context context, int layout, int subProductInfoLayout, int moreInfoId, int moreInfoLayoutId){
        // Inflated with no parent, so layout parameters declared on the layout's root element are
        // not applied.
        itemView =  LayoutInflater.from(context).inflate(layout, null);
        this.context = context;
        orderNumber = (TextView) itemView.findViewById(R.id.orderNumber);
        orderItems = (TextView) itemView.findViewById(R.id.orderItems);
        greyColor = context.getResources().getColor(R.color.dark_grey);
        primaryColor = context.getResources().getColor(R.color.colorPrimary);

        repickingFlag = (TextView) itemView.findViewById(R.id.repickingFlag);

        infoLayout = itemView.findViewById(subProductInfoLayout);
        moreInfo = itemView.findViewById(moreInfoId);

        View moreInfoLayout = itemView.findViewById(moreInfoLayoutId);
        // A layout without this id gets no toggle, and isShowing then stays false.
        if (moreInfoLayout != null) {
            moreInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isShowing) {
                        isShowing = false;
                        moreInfo.setBackgroundResource(R.drawable.icn_more);
                        infoLayout.setVisibility(View.GONE);
                    } else {
                        isShowing = true;
                        moreInfo.setBackgroundResource(R.drawable.icn_less);
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void bindView(BaseOrder baseOrder, Client client){
        // Restores the toggle state on each bind. The collapsed branch checks moreInfo for null,
        // since findViewById returns null when the layout lacks that id.
        if (isShowing){
            moreInfo.setBackgroundResource(R.drawable.icn_less);
            infoLayout.setVisibility(View.VISIBLE);
        } else if(moreInfo != null) {
            moreInfo.setBackgroundResource(R.drawable.icn_more);
            infoLayout.setVisibility(View.GONE);
        }

        orderNumber.setTextColor(!baseOrder.isActive() ? greyColor : primaryColor);
        orderItems.setText(String.valueOf(baseOrder.getProductQty()));

        String orderVtexId;
        // A pre-picking round shows a formatted round title, with the name added when one is
        // present; any other order shows the raw id.
        if (baseOrder.isPrePickingRound()) {
            orderVtexId = Utils.isEmpty(baseOrder.getName()) ?
                    context.getString(R.string.prePickingRoundTitle, baseOrder.getVtexId()) :
                    context.getString(R.string.prePickingRoundTitleWithName, baseOrder.getVtexId(), baseOrder.getName());
        } else {
            orderVtexId = baseOrder.getVtexId();
        }

        orderNumber.setText(orderVtexId);
        repickingFlag.setVisibility(baseOrder.isRepicking() ? View.VISIBLE : View.GONE);
        // Stores the order id as the root's untyped tag, so code holding only the view can tell
        // which order it shows.
        itemView.setTag(baseOrder.getId());
    }

    public View getView(){
        return itemView;
    }

}
