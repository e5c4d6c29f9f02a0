/*
 * Printer parameters for the big printer. setPrinterData fills them from an order. Most getters
 * pass their value through curateValue before returning it, and generateClone copies the whole set
 * through a private copy constructor. For a round, per-order values come from the order at the
 * given position, while the sequence id, carrier, receiver and store come from the round itself.
 */
package com.dalnetia.janis.picking.models;

public class BigPrinterParams extends PrinterParams {
    private String orderCode;
    private String warehouseId;
    private String carrierName;
    private String shippingDate;
    private String deliveryAddress;
    private String receiver;
    private String storeName;

    public BigPrinterParams() {}

    /**
     * Reached only through generateClone. The PrinterParams copy constructor handles the inherited
     * fields before the fields declared here are copied.
     */
    private BigPrinterParams(BigPrinterParams bigPrinterParams) {
        super(bigPrinterParams);

        orderCode = bigPrinterParams.orderCode;
        warehouseId = bigPrinterParams.warehouseId;
        carrierName = bigPrinterParams.carrierName;
        shippingDate = bigPrinterParams.shippingDate;
        deliveryAddress = bigPrinterParams.deliveryAddress;
        receiver = bigPrinterParams.receiver;
        storeName = bigPrinterParams.storeName;
    }

    @Override
    public String getOrderNumber() {
        return curateValue(super.getOrderNumber());
    }

    public String getOrderCode() {
        return curateValue(orderCode);
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getWarehouseId() {
        return curateValue(warehouseId);
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getCarrierName() {
        return curateValue(carrierName);
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getShippingDate() {
        return curateValue(shippingDate);
    }

    public void setShippingDate(String shippingDate) {
        this.shippingDate = shippingDate;
    }

    public String getReceiver() {
        return curateValue(receiver);
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getStoreName() {
        return curateValue(storeName);
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Returned as stored, without curateValue, unlike the other string getters in this class.
     */
    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    @Override
    public PrinterParams generateClone() {
        return new BigPrinterParams(this);
    }

    @Override
    public String getPrinter() {
        // Always "1", regardless of any printer value set on the parent.
        return "1";
    }

    @Override
    public void setPrinterData(PrinterParams.Data data) {
        final BaseOrder order = data.getOrder();
        final Order specificOrder;

        // isRound decides the cast: a round is asked for its order at data.getOrderIdPosition();
        // otherwise the order itself is the specific order.
        if (order.isRound()) {
            specificOrder = ((Round) order).getOrder(data.getOrderIdPosition());
        } else {
            specificOrder = (Order) order;
        }

        // Order code, carrier, delivery address, receiver and store come from the outer order, so
        // for a round they are the round's values. Warehouse, order number and shipping date come
        // from the specific order.
        setOrderCode(order.getSequenceId());
        setWarehouseId(specificOrder.getWarehouseId());
        setOrderNumber(specificOrder.getInternalVtexId());
        setCarrierName(order.getCarrierName());
        setDeliveryAddress(buildDeliveryAddress(order));
        setReceiver(order.getReceiverName());
        setStoreName(order.getStoreName());
        setShippingDate(specificOrder.getDeliveryWindowShippingDate());
    }
}
