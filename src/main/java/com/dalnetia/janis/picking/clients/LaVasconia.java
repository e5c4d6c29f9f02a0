/*
 * Client profile with one fixed-name constructor. It sets no fresh, frozen or weighable flag, and
 * accepts any single-line string as a basket.
 */
package com.dalnetia.janis.picking.clients;

public class LaVasconia extends BaseClient {

    public static final String CLIENT_HASH = "5eeb3d50453e8a9925e15f75a116bcfa";

    public LaVasconia() {
        super("lavasconia", "https://picking.example/api");
        setNotifyMultipleQuantity(true);
        setConfirmSkip(true);
        setSkipPostponeAlert(true);

        setHasPostpone(true);

        setLocalProductCodes(true);

        setCheckBaskets(false);

        setShowsNextOrder(true);
        setBasketScanOptional(true);
        setHasSpecialFreePicking(false);
        setSubstituteTypeValidationEnabled(true);
        setShowProductRefId(true);
        setAlphanumericBasketCodeInputText(true);
        setDisplayStoreName(true);
        setBasketsAssignmentEnabled(true);
        setHidePending(true);
        setShippingLabelDownloadEnabled(true);
    }

    @Override
    public boolean isBasket(String barcode) {
        // Any string without a line terminator matches, including the empty one. A null barcode
        // throws NullPointerException.
        return barcode.matches("^.*$");
    }

}
