/*
 * Configures a BaseClient with feature flags for its tenant and accepts any code as a basket. The
 * public two-argument constructor sets every flag, so Cordiezqa inherits the same configuration by
 * passing only a different code and URL. The no-argument constructor, which Client.call's
 * reflection needs, supplies the production pair.
 */
package com.dalnetia.janis.picking.clients;

public class Cordiez extends BaseClient {
    public static final String CLIENT_HASH = "8f2f60351fdcbfdc7de5eac7ae513f26";

    public Cordiez(String code, String url) {
        super(code, url);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);
        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setSkipPostponeAlert(true);
        setHasItemComment(true);
        setHasFreePicking(true);
        setUseSeals(true);
        setHasPostpone(true);
        setLocalProductCodes(true);
        setCheckBaskets(false);
        setPendingBasketStatus(true);
        setBasketScanOptional(true);
        setHasWeightTolerance(true);
        setShowProductRefId(true);
        setAlphanumericBasketCodeInputText(true);
        setDisplayStoreName(true);
        setBasketsAssignmentEnabled(true);
        setHasPrePicking(true);
        setShippingDateEnabled(true);
    }

    public Cordiez() {
        this("tenant-b", "https://prod.example/api");
    }

    @Override
    public boolean isBasket(String code) {
        // "." does not match line terminators, so any code without a newline passes, the empty
        // string included. A null code throws on the call.
        return code.matches("^.*$");
    }

}
