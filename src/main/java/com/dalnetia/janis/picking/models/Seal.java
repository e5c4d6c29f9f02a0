/*
 * A basket known only by its code, paired with no order.
 */
package com.dalnetia.janis.picking.models;

public class Seal extends Basket{

    public Seal(String code) {
        super(code, null);
    }
}
