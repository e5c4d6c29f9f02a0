package com.dalnetia.janis.picking.models;

public class DetachedBasket extends Basket {

    public static final String CODE = "DETACHED";

    /**
     * The basket of a round's loose products, which carry no seal. It belongs to no order.
     */
    public DetachedBasket() {
        super(CODE, null);
    }
}
