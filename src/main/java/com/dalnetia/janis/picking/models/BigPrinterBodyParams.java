/*
 * Request body for the big printer, serialized by Gson under the JSON key named in each
 * SerializedName annotation. The constructor copies every value once from a BigPrinterParams. The
 * body therefore holds what those getters return at that moment, including the fixed printer "1"
 * from the override. Later changes to the params do not reach it.
 */
package com.dalnetia.janis.picking.models;

import com.google.gson.annotations.SerializedName;

public class BigPrinterBodyParams {
    @SerializedName("qtdEtiquetas")
    private final int packageCount;

    @SerializedName("codigoPedido")
    private final String orderCode;

    @SerializedName("codigoEcommerce")
    private final String orderNumber;

    @SerializedName("deposito")
    private final String warehouseId;

    @SerializedName("empresaEntrega")
    private final String carrier;

    @SerializedName("impressora")
    private final String printer;

    @SerializedName("dataEntrega")
    private final String shippingDate;

    @SerializedName("enderecoEntrega")
    private final String deliveryAddress;

    @SerializedName("quemRecebe")
    private final String receiver;

    @SerializedName("storename")
    private final String storeName;

    /**
     * Values are read through the getters rather than the fields, so any processing those getters
     * apply, such as curateValue, is carried into the body.
     */
    public BigPrinterBodyParams(BigPrinterParams printerParams) {
        this.packageCount = printerParams.getPackageCount();
        this.orderCode = printerParams.getOrderCode();
        this.orderNumber = printerParams.getOrderNumber();
        this.warehouseId = printerParams.getWarehouseId();
        this.carrier = printerParams.getCarrierName();
        this.printer = printerParams.getPrinter();
        this.shippingDate = printerParams.getShippingDate();
        this.deliveryAddress = printerParams.getDeliveryAddress();
        this.receiver = printerParams.getReceiver();
        this.storeName = printerParams.getStoreName();
    }
}
