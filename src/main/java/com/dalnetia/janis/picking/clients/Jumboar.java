/*
 * Client profile that sets BaseClient flags and battery thresholds, and accepts any single-line
 * string as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class Jumboar extends BaseClient {

    public static final String CLIENT_HASH = "0f89802719afd3fba6ab764a0b099ccf";

    public Jumboar(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasFrozen(true);
        setHasWeighable(true);
        setHasItemComment(true);
        setHasFreePicking(true);
        setHasPostpone(true);

        setNotifyItemComment(true);
        setNotifyMultipleQuantity(true);

        setLocalProductCodes(true);

        setCheckBaskets(false);
        setCanRemoveStartingZeros(true);
        setCanChooseOrders(true);
        setShowFreePickedWeight(true);
        // The thresholds are low at 10, with almost-lowest and lowest both at 3.
        setLowBattery(10);
        setAlmostLowestBattery(3);
        setLowestBattery(3);
        setBasketsAssignmentEnabled(true);
        setShowWarehouseData(true);

        setPrePickingRoundsEnabled(true);
        setProductBrandEnabled(false);
        setScanditManualActivationEnabled(true);
        setMotiveAndPhotoOfMissingProductEnabled(true);
    }
    public Jumboar() {
        // Uses a fixed client name and API base URL. Jumboarqa uses the two-argument form instead.
        this("jumboargentina", "https://picking.example/api");
    }

    public static final int PRIME_BRAND_GROUP_AFFINITY = 2046;

    @Override
    public boolean isBasket(String barcode) {
        // Every string without a line terminator matches, the empty one too. A null barcode throws
        // NullPointerException.
        return barcode.matches("^.*$");
    }
}
