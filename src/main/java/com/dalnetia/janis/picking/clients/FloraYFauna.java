/*
 * Client profile that sets BaseClient feature flags and battery thresholds in its constructor, and
 * accepts only a single digit as a basket code.
 */
package com.dalnetia.janis.picking.clients;

public class FloraYFauna extends BaseClient {
    public static final String CLIENT_HASH = "4500aa5bbbe6e334b1c739b522704e70";
    public FloraYFauna(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);

        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setNotifyItemService(true);
        setConfirmSkip(true);
        setSkipPostponeAlert(true);

        setHasItemComment(true);
        setHasPrePicking(true);
        setHasFreePicking(true);

        setWeighsWeighables(true);

        setHasPostpone(true);

        setLocalProductCodes(true);


        setCheckBaskets(false);
        setShowsNextOrder(true);
        setEnablePickedBasketScan(false);

        setManualInputUpcaAsEan13(true);
        setManualWeighableCodeInput(true);

        setShowAllDataSubstituteCandidateProducts(true);

        setHasWeightTolerance(true);

        // The battery thresholds rise from lowest to low: 1, 3, then 5.
        setLowestBattery(1);
        setAlmostLowestBattery(3);
        setLowBattery(5);

        setCanChooseOrders(true);

    }

    public FloraYFauna() {
        // The no-argument profile delegates with a fixed client name and API base URL.
        this("florayfauna","https://picking.example/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        // This is a full-string match: "7" is a basket, while "12" and "" are not.
        return barcode.matches("^[0-9]$");
    }
}
