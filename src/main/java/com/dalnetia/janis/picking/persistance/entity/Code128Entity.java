/*
 * Keeps a Code 128 string next to the price, mu and name that the constructor hands up to
 * ProductCodeEntity.
 */
package com.dalnetia.janis.picking.persistance.entity;

/**
 * Entity used to store Code 128 product codes.
 */
public class Code128Entity extends ProductCodeEntity {

    private String code128;

    public Code128Entity(String code128, double price, String mu, String name) {
        super(price, mu, name);
        this.code128 = code128;
    }

    public String getCode128() {
        return code128;
    }

}
