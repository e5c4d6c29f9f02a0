/*
 * Configures a client profile with printing, pre-picking and weight-threshold checks, and supplies
 * the printer parameters and the order barcode text. Its two-argument constructor lets Alviqa
 * reuse every flag with another code and endpoint.
 */
package com.dalnetia.janis.picking.clients;

import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.JackiePrinterParams;
import com.dalnetia.janis.picking.models.PrinterParams;
import com.dalnetia.janis.picking.utils.ProductUtils;

import java.util.Locale;

public class Alvi extends BaseClient {

    public static final String CLIENT_HASH = "a75170469a8f7617d9df94647f70e0ca";

    public Alvi(String name, String URL) {
        super(name, URL);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);
        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setNotifyItemService(true);
        setHasItemComment(true);
        setHasPrePicking(true);
        setHasFreePicking(true);
        setHasPostpone(true);
        setLocalProductCodes(true);
        setShowLooseItems(false);
        setCanPrint(true);
        setCanRemoveStartingZeros(true);
		setShowsNextOrder(true);
        setShowOrderBarcodeInResults(true);
        setShowAllDataFreePickedProduct(false);
        setShowAllDataSubstituteCandidateProducts(false);
        setHidePending(true);
        setHasWeightTolerance(true);
        setScannedCodeWeightThresholdValidationEnabled(true);
        setCheckWeightThresholdOnFreePickingEnabled(true);
		// The printer location is fixed here, while printer selection is also enabled.
		setPrinterUrl("http://10.43.24.40/");
		setPrinterSelectionEnabled(true);
		setCodeScannerLibraryEnabled(true);
		setShowSequenceIdInResults(true);
    }

    public Alvi() {
        this("alvicl", "https://janis.in/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        return barcode.matches("^[0-9]$");
    }

	@Override
	public PrinterParams getPrinterParams() {
		// Returns a new JackiePrinterParams on each call rather than a shared instance.
		return new JackiePrinterParams();
	}

    @Override
	public String getCodeForBarcodeGenerator(BaseOrder order) {
		// The sequence id must parse as an int, or this throws NumberFormatException. It is
		// zero-padded to twelve digits, so "4521" becomes "000000004521" before the result of
		// controlCodeCalculator for those digits is appended.
		String nro = String.format(Locale.getDefault(), "%012d", Integer.parseInt(order.getSequenceId()));
		return nro + ProductUtils.controlCodeCalculator(nro);
	}

}
