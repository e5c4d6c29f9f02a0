package com.dalnetia.janis.picking.models;

/**
 * An EAN-13 code split into its parts. In a 13-character code the first seven characters are the
 * product code and the next five the variable part (weight, quantity or price), followed by the
 * check digit. Any other code is kept whole as the product code, with no variable part.
 */
public class EAN {

    private static final int LENGTH = 13;
    private static final int CODE_LENGTH = 7;

    public final String code;
    public final String variable;

    public EAN(String barcode) {
        if (barcode != null && barcode.length() == LENGTH) {
            this.code = barcode.substring(0, CODE_LENGTH);
            this.variable = barcode.substring(CODE_LENGTH, LENGTH - 1);
        } else {
            this.code = barcode;
            this.variable = null;
        }
    }

}
