/*
 * Client profile with one fixed-name constructor that sets BaseClient flags, including pre-picking
 * and perfect picking, and accepts any single-line string as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class Josimar extends BaseClient {
    public static final String CLIENT_HASH = "917a74dea12db5e7b506c206a53dbb73";

    public Josimar() {
        super("arjosimarprod","https://picking.example/api");
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);

        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setSkipPostponeAlert(true);

        setHasItemComment(true);
        setHasFreePicking(true);

        setWeighsWeighables(true);

        setUseSeals(true);

        setHasPostpone(true);

        setLocalProductCodes(true);

        setCheckBaskets(false);

        setHasPerfectPicking(true);

        setHasPrePicking(true);
    }

    @Override
    public boolean isBasket(String barcode) {
        // Matches every string without a line terminator, the empty one included. A null barcode
        // throws NullPointerException.
        return barcode.matches("^.*$");
    }

}
