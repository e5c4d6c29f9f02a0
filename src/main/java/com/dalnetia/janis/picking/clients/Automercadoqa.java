/*
 * Reuses every Automercado flag and basket rule under a different client code and API base.
 */
package com.dalnetia.janis.picking.clients;

public class Automercadoqa extends Automercado {

    public static final String CLIENT_HASH = "16041a8474b76389f15c10be506a02e4";

    public Automercadoqa() {
        super("automercadoqa", "https://janisqa.in/api");
    }
}
