/*
 * Configures a BaseClient with a fixed tenant code and URL and a set of feature flags, most of
 * them about weighing and weight thresholds. It keeps the inherited isBasket.
 */
package com.dalnetia.janis.picking.clients;

public class ElDorado extends BaseClient {
    public static final String CLIENT_HASH = "89d3e2ffdf278dbcd8f9ae69e570320c";

    /**
     * This is the only constructor: public and no-argument, as Client.call's newInstance requires.
     * Every flag is set here, before any reflected method runs on the new object.
     */
    public ElDorado() {
        super("tenant-c", "https://prod.example/api");
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);
        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setNotifyItemService(true);
        setConfirmSkip(true);
        setHasItemComment(true);
        setHasPrePicking(true);
        setHasFreePicking(true);
        setHasPostpone(true);
        setLocalProductCodes(true);
        setShowsNextOrder(true);
        setSubstituteTypeValidationEnabled(true);
        setWeighsFractionables(true);
        setWeightManualInputFractionableEnabled(true);
        setAlphanumericBasketCodeInputText(true);
        setShowOrderBarcodeInResults(true);
        setHasWeightTolerance(true);
        setScannedCodeWeightThresholdValidationEnabled(true);
        setCheckWeightThresholdOnFreePickingEnabled(true);
        setCheckBaskets(false);
        setRebuildCodeUsingProtoPriceEnabled(true);
    }

}
