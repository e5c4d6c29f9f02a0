/*
 * Configures a BaseClient with a fixed set of feature flags and treats every scanned code as a
 * basket. The protected two-argument constructor lets Coloniaqa reuse the same flags with another
 * tenant code and URL. Client.call instantiates this class through the public no-argument
 * constructor.
 */
package com.dalnetia.janis.picking.clients;

public class Colonia extends BaseClient {
    public static final String CLIENT_HASH = "192ea4234888aefb08dce139e33bf721";

    protected Colonia(String code, String url) {
        super(code, url);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);
        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setConfirmSkip(true);
        setSkipPostponeAlert(true);
        setHasItemComment(true);
        setHasPrePicking(true);
        setHasFreePicking(true);
        setHasPostpone(true);
        setLocalProductCodes(true);
        setCheckBaskets(false);
        setPendingBasketStatus(true);
    }

    public Colonia() {
        this("tenant-a", "https://prod.example/api");
    }

    @Override
    public boolean isBasket(String code) {
        return true;
    }

}
