/*
 * Client profile that configures BaseClient flags and battery thresholds, and treats any
 * single-line scanned string as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class Geant extends BaseClient {

    public static final String CLIENT_HASH = "deaeeeba331056ccee7292a4b8c15b81";

    public Geant(String clientName, String clientURL) {
        super(clientName, clientURL);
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
        setShowProductRefId(true);
        setShowOrderBarcodeInResults(true);

        setCanChooseOrders(true);
        setHasPrePicking(true);

        setHasWeightTolerance(true);
        setBasketScanOptional(true);
        setAlphanumericBasketCodeInputText(true);
        setBasketsAssignmentEnabled(true);

        // The thresholds 5, 10 and 25 rise from lowest to low.
        setLowestBattery(5);
        setAlmostLowestBattery(10);
        setLowBattery(25);

        setBlockBackButtonPicking(true);
        setShippingDateEnabled(true);
        setOrderSelectionByVtexIdEnabled(true);

    }

    public Geant() {
        // Defaults to a fixed client name and API base URL. Geantqa reuses the two-argument
        // constructor with its own values.
        this("geant", "https://picking.example/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        // Since '.' does not match line terminators, any string without one is a basket, including
        // the empty string. A null barcode throws NullPointerException.
        return barcode.matches("^.*$");
    }

}
