/*
 * A plain holder for one line of a pending order, filled through its setters. isOriginal sorts
 * lines by whether substituteOf is empty, so a line's id and another line's substituteOf together
 * link a substitute to its original.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.Utils;

/**
 * An item of a pending order. An item with no substituteOf is an original product; the others are
 * its substitutes or candidates, naming the original's id in substituteOf.
 */
public class PendingOrderProduct {
    /**
     * Substitutes refer to their original by this id through their own substituteOf.
     */
    private String id;
    /**
     * A value that Utils.isEmpty treats as empty marks an original.
     */
    private String substituteOf;
    private boolean candidate;
    private String sku;
    private String product;
    private String refId;
    private String name;
    private double price;
    private double sellingPrice;
    /**
     * quantity and quantityPicked are independent, and nothing here keeps one within the other.
     */
    private int quantity;
    private int quantityPicked;
    private String image;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubstituteOf() {
        return substituteOf;
    }

    /**
     * Giving an original line another line's id turns it into a substitute as far as isOriginal is
     * concerned.
     */
    public void setSubstituteOf(String substituteOf) {
        this.substituteOf = substituteOf;
    }

    /**
     * True for an original product, the head its substitutes are listed under.
     */
    public boolean isOriginal() {
        // For example, a substitute that names original "12" gives false.
        return Utils.isEmpty(substituteOf);
    }

    public void setCandidate(boolean candidate) {
        this.candidate = candidate;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSellingPrice(double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantityPicked() {
        return quantityPicked;
    }

    /**
     * No bounds are checked, so any int is stored as given.
     */
    public void setQuantityPicked(int quantityPicked) {
        this.quantityPicked = quantityPicked;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
