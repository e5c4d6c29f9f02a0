/*
 * Plain holder for one drawer entry: an int icon, a name, a subtitle and an int type, which is
 * meant to hold one of the TYPE_ constants.
 */
package com.dalnetia.janis.picking.models;

public class DrawerItem {
    /**
     * The constants have distinct values from 0 to 7. TYPE_DISABLED is the default type.
     */
    public static final int TYPE_DISABLED = 0;
    public static final int TYPE_LOGOUT = 1;
    public static final int TYPE_PICKING_ROUTE = 2;
    public static final int TYPE_BASKETS_ASSIGNMENT = 3;
    public static final int TYPE_PHONE_NUMBER = 4;
    public static final int TYPE_SCANDIT_MANUAL_ACTIVATION = 5;
    public static final int TYPE_PENDING_ORDERS = 6;
    public static final int TYPE_ORDER_SELECTION_BY_VTEX_ID = 7;

    public int icon;
    public String name;
    public String subtitle;
    public int type;

    /**
     * Leaves type at TYPE_DISABLED (0) when no type is given.
     */
    public DrawerItem(int icon, String name, String subtitle) {
        this(icon, name, subtitle, TYPE_DISABLED);
    }

    public DrawerItem(int icon, String name, String subtitle, int type) {
        this.icon = icon;
        this.name = name;
        this.subtitle = subtitle;
        this.type = type;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

}
