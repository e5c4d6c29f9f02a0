/*
 * Client profile with package-private constructors that sets BaseClient flags and accepts any
 * single-line string as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class LaTorre extends BaseClient {


    public static final String CLIENT_HASH = "9bc3875216e95f9307b797502eaaf137";

    LaTorre(String clientName, String clientURL) {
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

        setPendingBasketStatus(true);
        setCanRemoveStartingZeros(true);
    }

    LaTorre() {
        // Uses a fixed client name and API base URL. LaTorreqa calls the two-argument form
        // instead.
        this("latorremx", "https://picking.example/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        // Any string without a line terminator matches, including the empty string. A null barcode
        // throws NullPointerException.
        return barcode.matches("^.*$");
    }
}
