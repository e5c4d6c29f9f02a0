/*
 * Reuses every Ametller flag and barcode rule under a different client code and API base.
 */
package com.dalnetia.janis.picking.clients;

public class Ametllerqa extends Ametller {

    public static final String CLIENT_HASH = "060b1056b91ebdd1c3b8f442e7a69565";

    public Ametllerqa() {
        super("ametllerorigenqa", "https://janisqa.in/api");
    }
}
