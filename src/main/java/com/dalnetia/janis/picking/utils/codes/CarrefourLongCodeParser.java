/*
 * Splits a fixed-layout long barcode by character position: 0–12 are the product code, 13–18 a
 * weight and 19–24 an expiration date in ddMMyy form. This layout carries no quantity, so -1 is
 * reported.
 */
package com.dalnetia.janis.picking.utils.codes;

import com.dalnetia.janis.picking.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CarrefourLongCodeParser implements LongCodeParser {

    @Override
    public String getProductCodeFromLongCode(String longCode, String priceOption) {
        if (longCode.length() < 13)
            return "";

        return longCode.substring(0, 13);
    }

    @Override
    public String getWeightFromLongCode(String longCode, int nDecimals) {
        if (longCode.length() < 19)
            return "";

        // The six weight digits are read as a plain number, so "001250" becomes 1250.0 before
        // rounding to nDecimals.
        double weight = Double.parseDouble(longCode.substring(13, 19));
        weight = Utils.round(weight, nDecimals);

        return String.valueOf(weight);
    }

    @Override
    public Date getProductExpirationDate(String longCode) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
        String expirationDate = longCode.length() >= 25 ? longCode.substring(19, 25) : "";
        // An all-zero date means no expiration. A code shorter than 25 characters yields "", which
        // fails to parse and so also ends in null.
        if (!expirationDate.equals("000000"))
            try {
                return sdf.parse(expirationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        return null;
    }

    @Override
    public int getQuantityFromLongCode(String longCode) {
        return -1;
    }

}
