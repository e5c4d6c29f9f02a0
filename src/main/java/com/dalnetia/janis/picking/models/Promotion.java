package com.dalnetia.janis.picking.models;

import java.io.Serializable;

/**
 * A promotion on a product: its name, its value and the saving as the server formats it.
 */
public class Promotion implements Serializable {
    private String name;
    private double value;
    private String formattedValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }
}
