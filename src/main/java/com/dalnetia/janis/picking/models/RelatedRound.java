/*
 * Holds a related round's id, name and status, storing the status in its translated display form.
 * setStatus maps the three known raw status codes through TRANSLATIONS and keeps any other value
 * as given, and isPicked then compares the stored value against the translated picked text.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.Utils;

import java.util.HashMap;

public class RelatedRound {
    private final String id;
    private final String name;
    private String status;

    private static final String STATUS_PICKING = "picking";
    private static final String STATUS_PICKED = "picked";
    private static final String STATUS_PICKING_PENDING = "picking_pending";
    private static final HashMap<String, String> TRANSLATIONS = new HashMap<>();

    static {
        TRANSLATIONS.put(STATUS_PICKING, "En picking");

        TRANSLATIONS.put(STATUS_PICKED, "Pickeado por facturar");

        TRANSLATIONS.put(STATUS_PICKING_PENDING, "Pickeo pendiente");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return Utils.isEmpty(status) ? "" : status;
    }

    /**
     * Example: setStatus("picked") stores "Pickeado por facturar", which isPicked recognises,
     * while setStatus("closed") stores "closed" unchanged.
     */
    public void setStatus(String status) {
        this.status = translate(status);
    }

    public RelatedRound(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public boolean isPicked() {
        return TRANSLATIONS.get(STATUS_PICKED).equals(status);
    }

    /**
     * A null or unknown status is returned as it was passed in.
     */
    private String translate(final String status) {
        return TRANSLATIONS.containsKey(status) ? TRANSLATIONS.get(status) : status;
    }
}
