package com.dalnetia.janis.picking.service.response;

/**
 * Body of the bridge's last scanned weight: {"weight": ...}. Gson reads a JSON number or string
 * into this text.
 */
public class ScannedWeightResponse {
    public String weight;
}
