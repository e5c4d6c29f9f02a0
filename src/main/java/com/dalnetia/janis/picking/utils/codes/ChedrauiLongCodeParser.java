/*
 * Rebuilds a normalized code from a long barcode: the first 7 characters are kept, then a 5-digit
 * field is appended, then a control digit that ProductUtils computes over those 12 characters.
 * Codes starting with "25" carry a 6-digit price at positions 7–12 and a 5-digit gram weight at
 * 13–17. Codes starting with "23" carry a quantity in the same 13–17 field. Input shorter than 19
 * characters is passed back unchanged, or reported as absent (null or -1).
 */
package com.dalnetia.janis.picking.utils.codes;

import com.dalnetia.janis.picking.utils.ProductUtils;
import com.dalnetia.janis.picking.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class ChedrauiLongCodeParser implements LongCodeParser {

    @Override
    public String getProductCodeFromLongCode(String longCode, String priceOption) {
        String _productCode = longCode;
        String parsedCode = "";

        if (longCode.length() < 19)
            return _productCode;

        StringBuilder sb = new StringBuilder();
        sb.append(longCode.substring(0, 7));

        // Only "25" codes fill the field; all others get "00000". priceOption must not be null
        // here, because switching on a null String throws NullPointerException.
        if (longCode.startsWith("25")) {

            String fractionS = longCode.substring(13, 18);
            double weight = Double.parseDouble(fractionS);
            String priceS = longCode.substring(7, 13);
            double price = Double.parseDouble(priceS);

            BigDecimal amount = (new BigDecimal(weight / 1000)).multiply(new BigDecimal(price)); // gr->kg
            // Example: weight "00750" and price "001200" give 0.75 × 1200 = 900, so "price" yields
            // "900" and "price_int" moves the point two places to yield "9".
            amount = amount.setScale(0, RoundingMode.HALF_UP);

            switch (priceOption){
                case "price":
                case "force_price":
                case "quantity":
                    parsedCode = amount.toString();
                    break;
                case "price_int":
                case "force_price_int":
                    parsedCode = amount.movePointLeft(2).setScale(0, RoundingMode.HALF_UP).toString();
                    break;
                case "weight":
                case "force_weight":
                    // This yields the weight in grams as digits only, such as "750".
                    parsedCode = String.valueOf((long) weight);
                    break;
                    default:
                        parsedCode = "";
            }
        }

        // Shorter values are left-padded with zeros to 5 digits, so "900" becomes "00900"; longer
        // values are appended unpadded. An unknown priceOption leaves "" and so gives "00000".
        if (parsedCode.length() < 0 + 5) {
            for (int i = 0; i < (5 - parsedCode.length()); i++) {
                sb.append("0");
            }
        }

        sb.append(parsedCode);
        sb.append(ProductUtils.controlCodeCalculator(sb.toString()));

        return sb.toString();
    }

    @Override
    public String getWeightFromLongCode(String longCode, int nDecimals) {
        if (longCode.length() < 19)
            return null;

        String weightString = null;
        if (longCode.startsWith("25")){
            String fractionS = longCode.substring(13, 18);
            double weight = Double.parseDouble(fractionS);
            weight = Utils.round(weight, nDecimals);
            weightString = String.valueOf(weight);
        }
        return weightString;
    }

    @Override
    public Date getProductExpirationDate(String longCode) {
        return null;
    }

    @Override
    public int getQuantityFromLongCode(String longCode) {

        if (longCode.length() < 19)
            return -1;

        int quantity = -1;
        // Only "23" codes carry a quantity; non-digit characters in that field make parseInt throw
        // NumberFormatException.
        if (longCode.startsWith("23")){
            String quantityS = longCode.substring(13, 18);
            quantity = Integer.parseInt(quantityS);
        }
        return quantity;
    }

}
