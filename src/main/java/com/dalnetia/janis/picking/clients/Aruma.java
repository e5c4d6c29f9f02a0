/*
 * Configures a client profile through BaseClient flags, with pre-picking, order choice, store-name
 * display and order barcodes, while logout after a finished order is set off. It does not call
 * setHasFresh, setHasWeighable or setHasFrozen, so those keep whatever BaseClient provides.
 */
package com.dalnetia.janis.picking.clients;

public class Aruma extends BaseClient {

	public static final String CLIENT_HASH = "5741ab6012c8b6eee39dd5b2b5f99d64";

	public Aruma(String clientName, String apiUrl) {
		super(clientName, apiUrl);

		setNotifyMultipleQuantity(true);
		setNotifyItemComment(true);
		setNotifyItemService(true);
		setConfirmSkip(true);
		setSkipPostponeAlert(true);
		setCanChooseOrders(true);
		setHasItemComment(true);
		setHasPrePicking(true);
		setHasFreePicking(true);
		setWeighsWeighables(true);
		setUseSeals(true);
		setHasPostpone( true );
		setLocalProductCodes( true );
		setCheckBaskets(false);
		setShowsNextOrder(true);
		setHasPerfectPicking(true);
		setHasWeightTolerance(true);
		setShowProductRefId(true);
		setShowProductSearch( true );
		setShowFreePickedWeight( true );
		setDisplayStoreName( true );
		setShowOrderBarcode(true);
		setShowOrderBarcodeInResults(true);
		setUserLogoutOnOrderFinishedEnabled( false );
	}

	public Aruma() {
		this("aruma", "https://janis.in/api");
	}

	@Override
	public boolean isBasket(String barcode) {
		// Any barcode without a line break counts as a basket.
		return barcode.matches("^.*$");
	}
}
