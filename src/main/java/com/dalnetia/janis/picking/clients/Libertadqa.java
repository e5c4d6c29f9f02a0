/*
 * QA profile that reuses every Libertad setting, the barcode offset and the basket rule under its
 * own name and URL.
 */
package com.dalnetia.janis.picking.clients;

public class Libertadqa extends Libertad {

    public static final String CLIENT_HASH = "34aeb11eca069690600c90f4b7027e93";

    public Libertadqa() {
        super("libertadsa", "https://picking-qa.example/api");
    }

}
