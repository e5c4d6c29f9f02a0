/*
 * Client profile with package-private constructors that sets BaseClient flags, accepts eight-digit
 * basket codes and rejects malformed product scans. checkBarcode returns true to accept a scan, or
 * an Error to block it.
 */
package com.dalnetia.janis.picking.clients;

import android.content.Context;

import com.dalnetia.janis.picking.Error;
import com.dalnetia.janis.picking.models.EAN;
import com.dalnetia.janis.picking.models.Product;

public class JumboColombiaIo extends BaseClient {


    public static final String CLIENT_HASH = "d329cd8d172283594a8c3e830e1768ca";

    JumboColombiaIo(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);

        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setNotifyItemService(true);

        setHasItemComment(true);
        setHasFreePicking(true);

        setHasPostpone(true);

        setLocalProductCodes(true);
    }

    JumboColombiaIo() {
        this("jumbocolombiaio", "https://picking.example/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        // The code is three digits, then one digit from 1 to 4, then four digits. "12331234"
        // passes; "12351234" fails on its fourth digit.
        return barcode.matches("^[0-9]{3}[1-4][0-9]{4}$");
    }
    @Override
    public Object checkBarcode(String barcode, Product product, Context context) {
        // This runs for every product, before EAN parsing. A null barcode skips the length test,
        // and a 14-character code is rejected.
        if (barcode != null && barcode.length() > 13) {
            return new Error("El EAN no puede contener más de 13 dígitos.");
        }
        if (product.isWeighable() || product.isFractionable()) {
            EAN ean = new EAN(barcode);
            // A variable part made only of zeros, such as "00000", is rejected. An empty or null
            // variable passes this test.
            if (ean.variable != null && ean.variable.matches("^0+$")) {
                return new Error("Debe pickear un EAN válido");
            }
        }
        return true;
    }

}
