/*
 * Holds one basket's code, the order it belongs to, its position in that order, a full flag and an
 * audit status. It also keeps running totals of all and picked products, which callers add to and
 * reset.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.Utils;

public class Basket {
    /**
     * Audit status codes for status. They are static but not final, so code can reassign them.
     */
    public static int AUDIT_DISABLED = -1;
    public static int PENDING_AUDIT = 0;
    public static int AUDITED = 1;

    private String code;
    private boolean full;
    private Order order;
    /**
     * Defaults to 0, but setOrderPos accepts null, so callers of getOrderPos must handle a null
     * Integer.
     */
    private Integer orderPos = 0;
    private int totalProducts;
    private int pickedProducts;
    private int status;

    public Basket(String code, Order order) {
        this.totalProducts = 0;
        this.pickedProducts = 0;
        this.status = AUDIT_DISABLED;

        this.code = code;
        this.order = order;
        this.full = false;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setOrderPos(Integer pos) {
        Utils.log("ORDER POS: "+ ((pos != null)? pos: "null"));
        this.orderPos = pos;
    }

    public Integer getOrderPos() {
        return this.orderPos;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFull() {
        return this.full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    /**
     * Clears both counters so a recount through the increase methods starts from zero. Nothing
     * links the two, so the picked count can exceed the total.
     */
    public void resetProductCount() {
        this.totalProducts = 0;
        this.pickedProducts = 0;
    }

    public void increasePickedProducts(int count) {
        this.pickedProducts += count;
    }

    public void increaseTotalProducts(int count) {
        this.totalProducts += count;
    }

    public int getTotalProducts() {
        return this.totalProducts;
    }

    public int getPickedProducts() {
        return this.pickedProducts;
    }
}
