/*
 * Client profile that only sets BaseClient feature flags. It overrides no barcode or basket
 * method, so those come from BaseClient.
 */
package com.dalnetia.janis.picking.clients;

public class Hebmx extends BaseClient {

    public static final String CLIENT_HASH = "4a14d20a62f413a817f853ec321c5488";

    /**
     * It sets no postpone, item-comment or local-product-code flag, so those keep whatever values
     * BaseClient gives them.
     */
    public Hebmx(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);

        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setNotifyItemService(true);
        setConfirmSkip(true);

        setCanChoosePrePickedOrders(true);
        setHasPrePicking(true);
        setHasFreePicking(true);

        setWeighsWeighables(true);

        setUseSeals(true);

        setRemoveFirstZero(true);
        setShowsNextOrder(true);
        setUsesExternalScale(true);
        setSubstituteTypeValidationEnabled(true);
        setAlphanumericBasketCodeInputText(true);
        setShowProductSearch(true);
        setShowFreePickedWeight(true);
        setDisplayStoreName(true);
        setBasketsAssignmentEnabled(true);
        setShowOrderBarcode(true);
        setShowWarehouseData(true);
        setManualInputUpcaAsEan13(true);
        setManualWeighableCodeInput(true);
        setHasWeightTolerance(true);
    }

    public Hebmx() {
        // The no-argument form supplies a fixed client name and API base URL.
        this("hebmx","https://picking.example/api");
    }

}
