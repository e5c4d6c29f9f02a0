/*
 * Reuses all Alvi flags and printing behaviour under a different client code and API base.
 */
package com.dalnetia.janis.picking.clients;

public class Alviqa extends Alvi {

    public static final String CLIENT_HASH = "a6ad48275bac726979f99e702d78ad0f";

    public Alviqa() {
        super("alviclpoc", "https://janisqa.in/api");
    }
}
