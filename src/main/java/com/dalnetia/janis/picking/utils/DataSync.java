package com.dalnetia.janis.picking.utils;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Basket;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Round;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recovers the last partial picking of the current order, either from the server data or
 * from the local database, and uses it to reconstruct the previous state of the baskets.
 *
 * The //basketMap// of the partial pick assigns a basket code to each order of the round.
 */
public class DataSync {
    private static final DataSync helper = new DataSync();

    private DataSync() {
    }

    public static DataSync get() {
        return helper;
    }

    /**
     * <p>This method compares the serverPartialPick to the partial pick stored in the local
     * database.
     *
     * <p>The method takes the most recent partial pick.
     *
     * <p>If the local partial pick belongs to another order/round than the one in use,
     * we delete it from the local database and return the server partial pick.
     *
     * @param serverPartialPick partial pick info received from the server
     * @param currentOrderId ID of the order in use
     * @return the most recent partial pick (can be local or from server)
     */
    public JSONObject getLastPartialPick(JSONObject serverPartialPick, long currentOrderId) {
        try {
            JSONObject localPartialPick =
                    JanisPickingApp.get().getDataAccessProxy()
                            .getEmployeePickingOrder(DataHolder.getInstance().getEmployeeId());
            JSONObject localOrder = localPartialPick.getJSONObject("order");
            long localLastUpdate = localOrder.optLong("lastUpdate", 0);
            Utils.log("Local Partial Order: " + localOrder.toString());

            if (localOrder.getLong("id") != currentOrderId) {
                // Local partial pick belongs to another order / round.
                // Delete old partial pick and return server partial pick
                JanisPickingApp.get().getDataAccessProxy().deletePickingOrderForEmployee(
                        DataHolder.getInstance().getEmployeeId()
                );

                return serverPartialPick;
            }

            if (serverPartialPick == null) {
                return localPartialPick;
            }

            JSONObject serverOrder = serverPartialPick.getJSONObject("order");
            long serverLastUpdate = serverOrder.optLong("lastUpdate", 0);
            Utils.log("Remote Partial Order: " + serverOrder.toString());

            return (localLastUpdate > serverLastUpdate) ? localPartialPick : serverPartialPick;
        } catch (Exception e) {
            Utils.log("DataSync.getLastPartialPick Exception:" + e.getMessage());
            return serverPartialPick;
        }
    }

    /** Puts the {@link Basket} list found on the //basketMap// partial pick structure into
     * the current order, unless the order already has baskets.
     */
    public void syncBaskets() {
        BaseOrder order = DataHolder.getInstance().getOrder();
        ArrayList<Basket> baskets = (order != null) ? order.getBaskets() : null;

        if (baskets != null && !baskets.isEmpty()) {
            // Basket list already filled.
            return;
        }

        try {
            JSONObject immediateServerOrder =
                    (new JSONObject(DataHolder.getInstance().getMainData()))
                            .optJSONObject("pick_partial");

            immediateServerOrder = getLastPartialPick(immediateServerOrder, order.getId());

            if (immediateServerOrder == null) {
                // No partial pick to recover. Do not fill basket list.
                return;
            }

            JSONObject partialOrder = immediateServerOrder.getJSONObject("order");
            JSONArray basketsOnMap = partialOrder.getJSONArray("basketMap");

            ArrayList<Basket> immediateBasketList = new ArrayList<>();

            for (int i = 0; i < basketsOnMap.length(); i++) {
                JSONObject basket = basketsOnMap.getJSONObject(i);

                Order eOrder;
                if (order.isRound()) {
                    Long orderId = Long.parseLong(basket.getString("order"));
                    eOrder = ((Round) order).getOrderById(orderId);
                } else {
                    eOrder = (Order) order;
                }

                Basket eBasket = new Basket(basket.getString("code"), eOrder);
                immediateBasketList.add(eBasket);
            }

            // Set the basket list
            DataHolder.getInstance().getOrder().setBaskets(immediateBasketList);

        } catch (Exception e) {
            Utils.log("DataSync.syncBaskets Exception:" + e.getMessage());
        }
    }
}
