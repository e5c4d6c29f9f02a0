/*
 * Client profile that sets only BaseClient flags. It sets no fresh, frozen or weighable flag, and
 * overrides no barcode or basket method.
 */
package com.dalnetia.janis.picking.clients;

public class Luquin extends BaseClient {

    public static final String CLIENT_HASH = "d6d78c3165f36a6585caf50953ace0d8";

    public Luquin(String clientName, String clientURL) {
        super(clientName, clientURL);
        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setConfirmSkip(true);
        setSkipPostponeAlert(true);

        setCanChooseOrders(true);

        setHasItemComment(true);
        setHasFreePicking(true);

        setHasPostpone(true);

        setCheckBaskets(false);

        setPendingBasketStatus(true);
        setShowsNextOrder(true);
        setHasPerfectPicking(true);
        setHasWeightTolerance(true);
        setShowProductRefId(true);

    }

    public Luquin() {
        // The no-argument form supplies a fixed client name and API base URL.
        this("sporting","https://picking.example/api");
    }

}
