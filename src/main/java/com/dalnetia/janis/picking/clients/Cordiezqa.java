package com.dalnetia.janis.picking.clients;

/**
 * Everything comes from Cordiez except the tenant code and URL passed to its constructor.
 */
public class Cordiezqa extends Cordiez {
    public static final String CLIENT_HASH = "1c0ef710ebb4f1f1f2fef6a007d2dc68";

    public Cordiezqa() {
        super("tenant-b-qa", "https://qa.example/api");
    }

}
