/*
 * Contract for extracting the product code, weight, expiration date and quantity from one scanned
 * long barcode.
 */
package com.dalnetia.janis.picking.utils.codes;

import java.util.Date;

public interface LongCodeParser {
    String getProductCodeFromLongCode(String longCode, String priceOption);
    String getWeightFromLongCode(String longCode, int nDecimals);
    Date getProductExpirationDate(String longCode);
    int getQuantityFromLongCode(String longCode);
}
