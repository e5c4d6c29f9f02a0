/*
 * Client profile that sets BaseClient feature flags and adds its own barcode rules: which scanned
 * codes count as baskets or fractionable products, and a weight check for weighable items. Both
 * checkBarcode overloads return true to accept a pick, or a Warning when the picked weight falls
 * outside a band from 10% under to 0% over the ordered weight. Non-weighable products always pass.
 */
package com.dalnetia.janis.picking.clients;

import android.content.Context;

import com.dalnetia.janis.picking.Warning;
import com.dalnetia.janis.picking.models.EAN;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;

public class Dalnetia extends BaseClient {
    /**
     * Public per-class constant. Subclasses such as Fizzmodqa declare their own, which hides this
     * one rather than replacing it.
     */
    public static final String CLIENT_HASH = "8b3e7a9e08acc9caebf0c8b9e58a3e15";
    public Dalnetia(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasFrozen(true);
        setHasWeighable(true);

        setConfirmSkip(true);
        setHasPostpone(true);
        setHasPrePicking(false);
        setHasFreePicking(true);

        setHasItemComment(true);

        setLocalProductCodes(true);
        setUseSeals(true);

        setNotifyItemComment(true);
        setNotifyMultipleQuantity(true);

        setLocalProductCodes(true);

        setCanChooseOrders(true);

        setBarcodeOffset(6);
        setCheckBaskets(false);
        setPendingBasketStatus(true);
    }

    public Dalnetia() {
        // The default profile delegates with a fixed client name and API base URL, so the flag
        // setup above runs for both constructors.
        this("fizzmodarg","https://picking.example/api");
    }

    @Override
    public boolean isFractionable(String barcode, ProductInfo product) {
        // This short-circuits: the "20" prefix is tested only for codes that isProduct accepts. A
        // code starting with "20" still fails if isProduct rejects it.
        return isProduct(barcode) && barcode.startsWith("20");
    }

    @Override
    public boolean isBasket(String barcode) {
        // The whole code must be four digits, a hyphen, an optional T or C, then three digits.
        // "1234-T567" and "1234-567" pass; "1234-X567" fails.
        return barcode.matches("^[0-9]{4}\\-[TC]?[0-9]{3}$");
    }

    @Override
    public Object checkBarcode(String barcode, Product product, Context context) {
        if (product.isWeighable()) {
            EAN ean = new EAN(barcode);
            // Strips leading zeros but keeps at least one digit, so "00250" gives 250 and "00000"
            // gives 0. parseInt throws NumberFormatException, which is not caught here, if what
            // remains is not an integer.
            int p_f = Integer.parseInt(ean.variable.replaceFirst("^0+(?!$)",""));
            // The band runs from ceil(weight × 0.9) to ceil(weight × 1.0). For a weight of 1000,
            // leftLim is 900 and rightLim is 1000, so 899 warns as too little and 1001 warns as
            // too much.
            int leftLim = (int) Math.ceil(product.getWeight() * (1 - (float) 10 / 100));
            int rightLim = (int) Math.ceil(product.getWeight() * (1 + (float) 0 / 100));

            Utils.log("EAN Variable: " + ean.variable);
            Utils.log("Picked: " + p_f);
            Utils.log("Product Weight: " + product.getWeight());
            Utils.log("Lower Limit: " + leftLim);
            Utils.log("Upper Limit: " + rightLim);
            if (p_f < leftLim) {
                return new Warning("La cantidad pickeada es menor a la comprada por el cliente en más de un 10%. Por favor, pickee una cantidad mayor a la actual");
            } else if (p_f > rightLim) {
                return new Warning("El producto pickeado excede la cantidad solicitada por el cliente. Por favor, seleccione una cantidad menor del producto.");
            }
        }
        return true;
    }

    @Override
    public Object checkBarcode(ArrayList<String> barcodes, Product product, Context context) {
        if (product.isWeighable()) {
            EAN ean;
            String lastEanCode = null;
            int totalPickedWeight = 0;
            int leftLim = (int) Math.ceil(product.getWeight() * (1 - (float) 10 / 100));
            int rightLim = (int) Math.ceil(product.getWeight() * (1 + (float) 0 / 100));

            for (int i=0; i<barcodes.size(); i++) {
                ean = new EAN(barcodes.get(i));
                // The first scan sets the reference code. Any later mismatch returns a Warning at
                // once, before any weight is compared.
                if (lastEanCode != null) {
                    if (!ean.code.equals(lastEanCode)) {
                        return new Warning("Los códigos pickeados no corresponden al mismo producto. Por favor, pickee solo el mismo producto.");
                    }
                }
                lastEanCode = ean.code;
                // Two scans of 480 and 450 against a weight of 1000 total 930, which is inside
                // 900..1000, so the method returns true. An empty list totals 0 and warns whenever
                // leftLim is above 0.
                totalPickedWeight += Integer.parseInt(ean.variable.replaceFirst("^0+(?!$)",""));
                Utils.log("EAN Variable: " + ean.variable);
            }
            Utils.log("Picked: " + totalPickedWeight);
            Utils.log("Product Weight: " + product.getWeight());
            Utils.log("Lower Limit: " + leftLim);
            Utils.log("Upper Limit: " + rightLim);
            if (totalPickedWeight < leftLim) {
                return new Warning("La cantidad pickeada es menor a la comprada por el cliente en más de un 10%. Por favor, pickee una cantidad mayor a la actual");
            } else if (totalPickedWeight > rightLim) {
                return new Warning("El producto pickeado excede la cantidad solicitada por el cliente. Por favor, seleccione una cantidad menor del producto.");
            }
        }
        return true;
    }

}
