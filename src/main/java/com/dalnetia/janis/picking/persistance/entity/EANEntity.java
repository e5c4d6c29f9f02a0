package com.dalnetia.janis.picking.persistance.entity;

/**
 * Entity used to store EAN-13 product codes.
 */
public class EANEntity extends ProductCodeEntity {

    /**
     * Held as a number, so leading zeros are dropped: 0012345678905 is stored as 12345678905.
     */
    private long EAN;

    public EANEntity(long EAN, double price, String mu, String name) {
        super(price, mu, name);
        this.EAN = EAN;
    }

    public long getEAN() {
        return EAN;
    }

}
