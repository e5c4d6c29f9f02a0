package com.dalnetia.janis.picking.persistance.entity;

/**
 * Base of the product code entities: the price, measurement unit and name stored with each code.
 */
public class ProductCodeEntity {

    private double price;
    private String mu;
    private String name;

    public ProductCodeEntity(double price, String mu, String name) {
        this.price = price;
        this.mu = mu;
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public String getMu() {
        return mu;
    }

    public String getName() {
        return name;
    }

}
