/*
 * Client profile that sets a long list of BaseClient flags, covering printing, basket assignment,
 * weight tolerance and manual code entry. It overrides no barcode or basket check.
 */
package com.dalnetia.janis.picking.clients;

public class Janis extends BaseClient {

    public static final String CLIENT_HASH = "fcb7c217c638fe897711da11cec7a38f";

    public Janis(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);

        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setConfirmSkip(true);
        setSkipPostponeAlert(true);

        setHasItemComment(true);
        setHasFreePicking(true);

        setUseSeals(true);

        setHasPostpone(true);

        setLocalProductCodes(true);

        setCheckBaskets(false);

        setWeighsWeighables(true);
        setPendingBasketStatus(true);

        // Printing is enabled, but no printer URL or printer parameters are set here, so those
        // come from BaseClient.
        setCanPrint(true);
        setShowsNextOrder(true);
        setBasketScanOptional(true);
        setSubstituteTypeValidationEnabled(true);
        setWeighsFractionables(true);
        setHasWeightTolerance(true);
        setShowProductRefId(true);
        setAlphanumericBasketCodeInputText(true);
        setShowProductSearch(true);
        setShowFreePickedWeight(true);
        setDisplayStoreName(true);
        setBasketsAssignmentEnabled(true);
        setShowOrderBarcode(true);
        setShowOrderBarcodeInResults(true);

        setManualInputUpcaAsEan13(true);
        setManualWeighableCodeInput(true);
    }

    public Janis() {
        // The no-argument form supplies a fixed client name and API base URL.
        this("janis","https://picking.example/api");
    }

}
