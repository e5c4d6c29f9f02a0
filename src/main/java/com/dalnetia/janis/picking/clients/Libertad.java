/*
 * Client profile that sets BaseClient flags and a barcode offset of 6, and accepts any single-line
 * string as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class Libertad extends BaseClient {

    public static final String CLIENT_HASH = "d84a20a186da441a7e238ec028aac8fe";

    public Libertad(String clientName, String clientURL) {
        super(clientName, clientURL);
        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);

        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setConfirmSkip(true);
        setSkipPostponeAlert(true);

        setHasItemComment(true);
        setHasPrePicking(true);
        setHasFreePicking(true);

        setHasPostpone(true);

        setLocalProductCodes(true);

        setCheckBaskets(false);
        setCanRemoveStartingZeros(true);
        // Uses the same barcode offset as Dalnetia.
        setBarcodeOffset(6);
    }

    public Libertad() {
        // Uses a fixed client name and API base URL. Libertadqa calls the two-argument form
        // instead.
        this("hiperlibertad", "https://picking.example/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        // Any string without a line terminator matches, the empty one included. A null barcode
        // throws NullPointerException.
        return barcode.matches("^.*$");
    }
}
