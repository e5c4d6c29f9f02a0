package com.dalnetia.janis.picking.models;

import java.io.Serializable;

/**
 * A picking group a package is meant for, by id and name.
 */
public class PickingGroup implements Serializable {
    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
