/*
 * Configures a client profile with fresh, frozen and weighable items, seals and skip confirmation,
 * and a strict basket barcode pattern.
 */
package com.dalnetia.janis.picking.clients;

public class Auroracl extends BaseClient {

	public static final String CLIENT_HASH = "86339f77a68038e75a10733d757cba31";

	public Auroracl(String name, String URL) {
		super(name, URL);

		setHasFresh(true);
		setHasFrozen(true);
		setHasWeighable(true);
		setHasItemComment(true);
		setHasPostpone(true);
		setHasFreePicking(true);
		setHasPrePicking(false);
		setNotifyItemComment(true);
		setNotifyItemService(true);
		setNotifyMultipleQuantity(true);
		setUseSeals(true);
		setLocalProductCodes(true);
		setConfirmSkip(true);
	}

	public Auroracl() {
		this("jumbo", "https://janis.in/api");
	}

	@Override
	public boolean isBasket(String barcode) {
		// Only three digits, a hyphen and four digits match, such as "123-4567"; "1234567" is
		// rejected.
		return barcode.matches("^[0-9]{3}-[0-9]{4}$");
	}
}
