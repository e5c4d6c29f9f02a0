/*
 * Configures a client profile with pre-picking, pending basket status, order choice and weight
 * tolerance. It also allows manual entry of UPC-A codes as EAN-13 and manual entry of weighable
 * codes.
 */
package com.dalnetia.janis.picking.clients;

public class Automercado extends BaseClient {

    public static final String CLIENT_HASH = "1b8f1403946855b4a225ce26001bb6a5";

    public Automercado(String name, String URL) {
        super(name, URL);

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
		setPendingBasketStatus(true);
        setCanChooseOrders(true);
        setWeighsWeighables(true);
        setHasPerfectPicking(true);
        setHasWeightTolerance(true);
        setCheckBaskets(false);
        setEnablePickedBasketScan( false );
        setManualInputUpcaAsEan13( true );
        setManualWeighableCodeInput( true );
    }

    public Automercado() {
        this("automercado", "https://janis.in/api");
    }

    @Override
    public boolean isBasket(String barcode) {
        // Any barcode without a line break counts as a basket, while basket checks and
        // picked-basket scans are turned off above.
        return barcode.matches("^.*$");
    }


}
