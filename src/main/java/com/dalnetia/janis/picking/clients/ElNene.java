/*
 * Configures a BaseClient with a fixed tenant code and URL and its feature flags, including seals
 * and perfect picking. It accepts almost any code as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class ElNene extends BaseClient {
    public static final String CLIENT_HASH = "f995da4ea55636e7b164ff49b575c6e6";

    public ElNene() {
        super("tenant-d", "https://prod.example/api");
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);
        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setSkipPostponeAlert(true);
        setHasItemComment(true);
        setHasPrePicking(true);
        setHasFreePicking(true);
        setWeighsWeighables(true);
        setUseSeals(true);
        setHasPostpone(true);
        setLocalProductCodes(true);
        setHasPerfectPicking(true);
        setEnablePickedBasketScan(true);
    }

    @Override
    public boolean isBasket(String code) {
        // "." excludes line terminators, so every code without a newline matches, the empty string
        // included. A null code throws.
        return code.matches("^.*$");
    }

}
