/*
 * Client profile with a single fixed-name constructor that sets BaseClient flags and accepts any
 * single-line string as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class IcNorte extends BaseClient {

    public static final String CLIENT_HASH = "2b30b0ecdbcaa42097dd04fc1813cc77";

    public IcNorte() {
        super("icnorteb2c", "https://picking.example/api");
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

        setEnablePickedBasketScan(false);
    }

    @Override
    public boolean isBasket(String barcode) {
        // Every string without a line terminator matches, including the empty one. A null barcode
        // throws NullPointerException.
        return barcode.matches("^.*$");
    }
}
