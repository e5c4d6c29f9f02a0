package com.dalnetia.janis.picking.models;

/**
 * Where a basket was left: its code and the scanned location code, null when none was given.
 */
public class BasketLocation {
    public final String code;
    public final String location;

    public BasketLocation(String code, String location) {
        this.code = code;
        this.location = location;
    }
}
