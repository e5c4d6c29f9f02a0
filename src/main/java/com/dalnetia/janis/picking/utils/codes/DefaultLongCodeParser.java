/*
 * Fallback parser that treats the whole long code as the product code and reports no weight
 * (null), no expiration date (null) and no quantity (-1).
 */
package com.dalnetia.janis.picking.utils.codes;

import java.util.Date;

public class DefaultLongCodeParser implements LongCodeParser {

    @Override
    public String getProductCodeFromLongCode(String longCode, String priceOption) {
        return longCode;
    }

    @Override
    public String getWeightFromLongCode(String longCode, int nDecimals) {
        return null;
    }

    @Override
    public Date getProductExpirationDate(String longCode) {
        return null;
    }

    @Override
    public int getQuantityFromLongCode(String longCode) {
        return -1;
    }

}
