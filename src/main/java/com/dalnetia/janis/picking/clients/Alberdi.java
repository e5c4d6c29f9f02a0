/*
 * Configures one client profile by passing a fixed code and API base to BaseClient and switching
 * on its feature flags, with basket checks and picked-basket scans turned off.
 */
package com.dalnetia.janis.picking.clients;

public class Alberdi extends BaseClient {
	public static final String CLIENT_HASH = "b3bb0a5481a4fd1d39f4d04f890cbbdb";

	public Alberdi() {
		super("alberdisa","https://janis.in/api");
		setHasFresh(true);
		setHasWeighable(true);
		setHasFrozen(true);
		setNotifyMultipleQuantity(true);
		setNotifyItemComment(true);
		setSkipPostponeAlert(true);
		setHasItemComment(true);
		setHasFreePicking(true);
		setWeighsWeighables(true);
		setUseSeals(true);
		setHasPostpone(true);
		setLocalProductCodes(true);
		setCheckBaskets(false);
		setEnablePickedBasketScan(false);
		setShowProductRefId(true);
		setShowOrderBarcodeInResults(true);
	}

	@Override
	public boolean isBasket(String barcode) {
		// Any barcode without a line break matches, so practically every scanned code counts as a
		// basket.
		return barcode.matches("^.*$");
	}
}
