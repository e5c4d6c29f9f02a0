/*
 * Client profile that sets BaseClient flags, enables printing with its own printer parameters, and
 * builds an order barcode from the sequence id. It treats a single digit as a basket.
 */
package com.dalnetia.janis.picking.clients;

import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.JackiePrinterParams;
import com.dalnetia.janis.picking.models.PrinterParams;
import com.dalnetia.janis.picking.utils.ProductUtils;

import java.util.Locale;

public class Jackie extends BaseClient {
    public static final String CLIENT_HASH = "401e4b034fff3caf3ab04111c5091375";

    public Jackie(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasFrozen(true);
        setHasWeighable(true);

        setHasItemComment(true);
        setHasPostpone(true);
        setHasFreePicking(true);
        setHasPrePicking(true);

        setNotifyItemComment(true);
        setNotifyItemService(true);
        setNotifyMultipleQuantity(true);

        setUseSeals(false);

        setLocalProductCodes(true);

        setShowLooseItems(false);
        setCanPrint(true);
        setCanRemoveStartingZeros(true);
        setShowsNextOrder(true);

        setPrinterUrl("http://10.43.24.40/");

        setShowOrderBarcodeInResults(true);
        setScannedCodeWeightThresholdValidationEnabled(true);
        setCheckWeightThresholdOnFreePickingEnabled(true);
        setShowAllDataFreePickedProduct(false);
        setShowAllDataSubstituteCandidateProducts(false);
        setHasWeightTolerance(true);
        setPrinterSelectionEnabled(true);
        setShowSequenceIdInResults(true);
        setSendPrintRequestPerPackageType(true);
    }

    public Jackie() {
        // Uses a fixed client name and API base URL. The QA and dev subclasses call the
        // two-argument constructor instead.
        this("unimarc","https://picking.example/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        // Baskets are identified by a single digit
        return barcode.matches("^[0-9]$");
    }

    @Override
    public String getCodeForBarcodeGenerator(BaseOrder order) {
        // Pads the numeric sequence id to 12 digits, so "4521" becomes "000000004521". An int
        // never exceeds 10 digits, so the width always fits. parseInt throws NumberFormatException
        // for a non-integer id.
        String codeBase = String.format(Locale.getDefault(), "%012d", Integer.parseInt(order.getSequenceId()));
        // Appends the control value that ProductUtils computes over those 12 padded characters.
        codeBase += String.valueOf(ProductUtils.controlCodeCalculator(codeBase));
        return codeBase;
    }

    @Override
    public PrinterParams getPrinterParams() {
        // Each call builds a new JackiePrinterParams instance.
        return new JackiePrinterParams();
    }

}
