/*
 * Configures a client profile with basket checks, external scale, rounds and order search, and
 * derives the order barcode text from getVtexId.
 */
package com.dalnetia.janis.picking.clients;

import com.dalnetia.janis.picking.models.BaseOrder;

public class Ametller extends BaseClient {

    public static final String CLIENT_HASH = "03f2db709b8c1c49dc46b62d0a55d6fc";


    /**
     * The no-argument constructor fixes the code and API base; Ametllerqa uses the two-argument
     * form for its own values.
     */
    public Ametller() {
        this("ametllerorigen", "https://janis.in/api");
    }

    public Ametller(String name, String URL) {
        super(name, URL);

        setHasFresh(true);
        setHasWeighable(true);
        setHasFrozen(true);
        setNotifyMultipleQuantity(true);
        setNotifyItemComment(true);
        setSkipPostponeAlert(true);
        setHasItemComment(true);
        setHasFreePicking(true);
        setUseSeals(true);
        setHasPostpone(true);
        setLocalProductCodes(true);
        setCanRemoveStartingZeros(true);
        setBasketScanOptional(true);
        setUsesExternalScale(true);
        setCheckBaskets(true);
        setWeighsWeighables(true);
        setHasPerfectPicking(true);
        setHasWeightTolerance(true);
        setSubstituteTypeValidationEnabled(true);
        setHasSpecialFreePicking(true);
        setShowProductSearch( true );
        setCanChooseOrders(true);
        setShowOrderBarcode(true);
        setShowRoundOrderIds(true);
        setOrderSearchEnabled(true);
        setBasketsAssignmentOnRoundEnabled( true );
    }

	@Override
	public String getCodeForBarcodeGenerator(BaseOrder order) {

        String code_barcode = "";

        // An id with a hyphen yields its second segment, so "ABC-567-01" gives "567". An id
        // without a hyphen is used whole.
        if(order.getVtexId().contains("-")){
            String code_vtex = order.getVtexId();
            String[] splited_vtex_id = code_vtex.split("-");
            code_barcode = splited_vtex_id[1];
        }else{
            code_barcode = order.getVtexId();
        }


		return code_barcode;
	}


    @Override
    public boolean isBasket(String barcode) {
        // Every barcode is accepted as a basket, with no pattern check.
        return true;
    }
}
