/*
 * Models a picking round: its orders, the baskets paired with them, an optional basket-scan check
 * and its related rounds. Orders come in through addOrder, which keeps the id list and the
 * id-to-order map in step. setBasketsCodes then pairs basket codes with orders by position, and
 * the lookup methods search the resulting baskets list inherited from BaseOrder.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Round extends BaseOrder {

    protected String sector;
    protected int ordersQuantity = 0;
    protected boolean validateBaskets = false;
    private List<RelatedRound> relatedRounds = new ArrayList<>();

    /**
     * Keyed by order id. ordersIds below holds the same ids in the order they were added, and
     * getOrder and setBasketsCodes rely on that order.
     */
    protected HashMap<Long,Order> orders = new HashMap<Long,Order>();

    ArrayList<Long> ordersIds = new ArrayList<Long>();

    public Round() {
        super(true);
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public int getTotalOrders() {
        // The count from setOrdersQuantity is used only while no order has been added. For
        // example, a quantity of 5 with no orders gives 5, but after two addOrder calls it gives
        // 2.
        return orders.isEmpty()?ordersQuantity:orders.size();
    }

    public ArrayList<Long> getOrdersId() {
        return ordersIds;
    }

    public void addOrder(Order order) {
        // Adding the same id twice appends it twice to ordersIds but leaves a single map entry, so
        // positions and getTotalOrders can differ.
        Long orderId = order.getId();

        ordersIds.add(orderId);
        orders.put(orderId, order);
    }

    public Order getOrder(int pos) {
        return ordersIds.size()>pos ? getOrderById(ordersIds.get(pos)) : null;
    }

    public void setOrdersQuantity(int total) {
        this.ordersQuantity = total;
    }

    public Order getOrderById(Long id) {
        return orders.get(id);
    }

    public int getOrderPos(Long id) {
        return ordersIds.indexOf(id);
    }

    public void setBasketsCodes(ArrayList<String> basketsCodes) {
        ArrayList<Basket> baskets = new ArrayList<Basket>();
        
        // Code i goes to the order at position i, and codes past the last order are skipped, so 3
        // codes and 2 orders give 2 baskets. A failure on one pairing is printed and the loop
        // moves on.
        for(int i = 0; i < basketsCodes.size(); i++) {
            try {
                if(ordersIds.size()>i) {
                    Order order = getOrder(i);
                    baskets.add(new Basket(basketsCodes.get(i), order));

                    order.addRoundBasket(basketsCodes.get(i));
                }
            }
            catch (NullPointerException e){
                e.printStackTrace();
            }
            catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        // Replaces any baskets that were set before.
        super.setBaskets(baskets);
    }

    public Integer getBasketPositionByOrder(Long orderId){
        // Scanning from the end makes the last matching basket win, and 0 is returned when none
        // matches.
        for(int i = baskets.size()-1; i >= 0; i--){
            Order order = baskets.get(i).getOrder();
            if(order != null && order.getId().equals(orderId))
                return i;
        }
        return 0;
    }

    public Integer getBasketPosition(Basket basket){
        for(int i = baskets.size()-1; i >= 0; i--){
            if(baskets.get(i).getCode().equals(basket.getCode()))
                return i;
        }
        return 0;
    }

    public Basket getBasketByOrder(Long orderId){
        for(int i = baskets.size()-1; i >= 0; i--){
            Basket basket = baskets.get(i);
            Order order = basket.getOrder();
            if(order != null && order.getId().equals(orderId))
                return basket;
        }
        return null;
    }

    public List<String> getBasketsCodesByOrder(Long orderId){
        List<String> codes = new ArrayList<>();
        for(Basket basket : baskets){
            Order order = basket.getOrder();
            if(order != null && order.getId().equals(orderId))
                codes.add(basket.getCode());
        }
        return codes;
    }

    public Basket getBasketByCode(String basketCode){
        if (Utils.isEmpty(basketCode)) {
            return null;
        }
        for(int i = baskets.size()-1; i >= 0; i--){
            Basket basket = baskets.get(i);
            if(basket.getCode().equals(basketCode))
                return basket;
        }
        return null;
    }

    public boolean shouldValidateBasket(Client client){
        // The client is consulted only when validation is on and the round has exactly one order.
        // For example, validation on, one order and an optional scan give false.
        return this.validateBaskets && (getTotalOrders() != 1 || !(Boolean) client.call("isBasketScanOptional"));
    }

    public void setValidateBaskets(boolean validateBaskets) {
        this.validateBaskets = validateBaskets;
    }

    public void setRelatedRounds(List<RelatedRound> relatedRounds) {
        this.relatedRounds = relatedRounds;
    }

    public List<RelatedRound> getRelatedRounds() {
        // A null list yields a fresh empty list that is not stored, so adding to it does not
        // change the round.
        return relatedRounds == null ? new ArrayList<>() : relatedRounds;
    }
}
