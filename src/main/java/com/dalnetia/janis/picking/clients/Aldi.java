/*
 * Configures a client profile through BaseClient feature flags, adding external-scale,
 * perfect-picking, weight-tolerance and product-search options to the weighing setup.
 */
package com.dalnetia.janis.picking.clients;

public class Aldi extends BaseClient {
	public static final String CLIENT_HASH = "5cf15fc7e77e85f5d525727358c0ffc9";

	public Aldi(String code, String apiUrl) {
		super(code, apiUrl);
		setHasFresh(true);
		setHasWeighable(true);
		setHasFrozen(true);
		setNotifyMultipleQuantity(true);
		setNotifyItemComment(true);
		setConfirmSkip(true);
		setSkipPostponeAlert(true);
		setCanChooseOrders(true);
		setHasItemComment(true);
		setHasFreePicking(true);
		setWeighsWeighables(true);
		setUseSeals(true);
		setHasPostpone(true);
		setLocalProductCodes(true);
		setCheckBaskets(false);
		setCanRemoveStartingZeros(true);
		setBasketScanOptional(true);
		setUsesExternalScale(true);
		setSubstituteTypeValidationEnabled(true);
		setHasPerfectPicking(true);
		setHasWeightTolerance(true);
		setShowProductSearch(true);
	}

	/**
	 * The default constructor supplies the fixed code and API base; the two-argument form lets a
	 * caller reuse the same flags with another code and endpoint.
	 */
	public Aldi() {
		this("aldi", "https://janis.in/api");
	}

	@Override
	public boolean isBasket(String barcode) {
		return barcode.matches("^.*$");
	}
}
