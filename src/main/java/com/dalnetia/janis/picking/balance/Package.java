package com.dalnetia.janis.picking.balance;

/**
 * One weighed package: the product code built for it, its weight in grams, its price in
 * hundredths and the product name.
 */
public class Package {
    private final String productCode;
    private final Double weight;
    private final Double price;
    private final String name;

    public Package(String productCode, Double weight, Double price, String name) {
        this.productCode = productCode;
        this.weight = weight;
        this.price = price;
        this.name = name;
    }

    public String getProductCode() {
        return productCode;
    }

    public Double getWeight() {
        return weight;
    }

    public String getName() {
        return name;
    }

    /**
     * The price per kilogram: 938 hundredths for 750 grams gives about 12.51.
     */
    public Double getUnitPriceWithDecimals() {
        return (price / 100) / (weight / 1000);
    }
}
