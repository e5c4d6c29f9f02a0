/*
 * Holds the fields of a Chedrauí print request as final values taken once from a
 * ChedrauiPrinterParams, laid out for Gson serialization. The SerializedName annotations set the
 * JSON keys of the renamed fields, and the other fields are written under their own names.
 */
package com.dalnetia.janis.picking.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChedrauiPrinterBodyParams {
    private final String seqId;
    @SerializedName(value = "num_order_vtex") private final String orderNumber;
    @SerializedName(value = "carrier_id") private final String carrierId;
    private final String store;
    @SerializedName(value = "store_title") private final String storeName;
    @SerializedName(value = "total_items") private final Integer totalItems;
    @SerializedName(value = "delivery_mode") private final String deliveryMode;
    private final String shippingDate;
    private final String customer;
    private final String receiver;
    private final String shippingAddress;
    @SerializedName(value = "payment_mode") private final String paymentMode;
    @SerializedName(value = "payment_status") private final String paymentStatus;
    /**
     * packageCount is written under the key qtdEtiquetas, and printer is written under its field
     * name.
     */
    @SerializedName(value = "qtdEtiquetas") private final Integer packageCount;
    private final String printer;
    private final List<String> items;

    /**
     * Reads every value from the params' getters at construction time, so later changes to the
     * params' scalar fields do not reach this object. totalItems takes the summed unit count from
     * getItems, not a list. items holds the very list object the params hold, not a copy.
     * orderNumber, packageCount and printer come from getters inherited from PrinterParams.
     */
    public ChedrauiPrinterBodyParams(ChedrauiPrinterParams params) {
        seqId = params.getOrderCode();
        orderNumber = params.getOrderNumber();
        carrierId = params.getCarrierId();
        store = params.getStore();
        storeName = params.getStoreName();
        totalItems = params.getItems();
        deliveryMode = params.getDeliveryMode();
        shippingDate = params.getShippingDate();
        customer = params.getCustomerName();
        receiver = params.getReceiverName();
        shippingAddress = params.getDeliveryAddress();
        paymentMode = params.getPaymentMode();
        paymentStatus = params.getPaymentStatus();
        packageCount = params.getPackageCount();
        printer = params.getPrinter();
        items = params.getItemsRefIds();
    }
}
