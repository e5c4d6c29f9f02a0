/*
 * Same flags and basket rule as Colonia, with a different tenant code and URL.
 */
package com.dalnetia.janis.picking.clients;

public class Coloniaqa extends Colonia {
    public static final String CLIENT_HASH = "27739112f01ecb3e7acb52d30d592f72";

    public Coloniaqa() {
        super("tenant-a-qa", "https://qa.example/api");
    }

}
