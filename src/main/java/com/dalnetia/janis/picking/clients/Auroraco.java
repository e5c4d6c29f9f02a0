/*
 * Configures a client profile and adds barcode checks. isBasket expects an eight-digit pattern,
 * and checkBarcode returns an Error to reject a code or true to accept it.
 */
package com.dalnetia.janis.picking.clients;

import android.content.Context;

import com.dalnetia.janis.picking.Error;
import com.dalnetia.janis.picking.models.EAN;
import com.dalnetia.janis.picking.models.Product;

public class Auroraco extends BaseClient {

	public static final String CLIENT_HASH = "c4acbf7a37ff4960344b4e83c0241f30";

	public Auroraco(String name, String URL) {
		super(name, URL);

		setHasFresh(true);
		setHasFrozen(true);
		setHasWeighable(true);
		setHasItemComment(true);
		setHasFreePicking(true);
		setHasPostpone(true);
		setNotifyItemComment(true);
		setNotifyItemService(true);
		setNotifyMultipleQuantity(true);
		setLocalProductCodes(true);
	}

	public Auroraco() {
		this("jumbocolombiafood", "https://janis.in/api");
	}

	@Override
	public boolean isBasket(String barcode) {
		// Matches eight digits whose fourth digit is 1 to 4, so "12331234" matches and "12351234"
		// does not.
		return barcode.matches("^[0-9]{3}[1-4][0-9]{4}$");
	}

	@Override
	public Object checkBarcode(String barcode, Product product, Context context) {
		// A null barcode skips both checks and is accepted. A barcode of 14 or more characters is
		// refused regardless of the product.
		if(barcode != null && barcode.length() > 13)
			return new Error("El EAN no puede contener más de 13 dígitos.");

		if(barcode != null && (product.isWeighable() || product.isFractionable())) {
			EAN ean = new EAN(barcode);
			// For weighable or fractionable products, an EAN whose variable part is all zeros is
			// refused.
			if (ean.variable != null && ean.variable.matches("^0+$"))
				return new Error("Debe pickear un EAN válido");
		}

		return true;
	}

}
