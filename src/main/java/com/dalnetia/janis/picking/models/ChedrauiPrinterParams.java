/*
 * Collects the values for a Chedrauí label from the current order and the picked products, and
 * ChedrauiPrinterBodyParams later reads them through the getters. setPrinterData does the work: it
 * resolves the order, copies its fields, then walks the picked-product list of the DataHolder
 * singleton to gather reference ids and sum quantities. The values reflect whatever DataHolder
 * holds at the moment setPrinterData is called, so it must run before the body is built.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.DataHolder;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ChedrauiPrinterParams extends PrinterParams {
    private String orderCode;
    private String carrierId;
    private String store;
    private String storeName;
    /**
     * items is a total of units, not a list; each reference id is kept in itemsRefIds.
     */
    private Integer items;
    private String deliveryMode;
    private String shippingDate;
    private String customerName;
    private String receiverName;
    private String deliveryAddress;
    private String paymentMode;
    private String paymentStatus;
    /**
     * Gets one entry per picked product, including products that added nothing to items.
     */
    private ArrayList<String> itemsRefIds;

    public ChedrauiPrinterParams() {
    }

    /**
     * Copy constructor used by generateClone. It copies the base fields through super.
     * itemsRefIds is assigned by reference, so the clone and the source share one list.
     */
    private ChedrauiPrinterParams(ChedrauiPrinterParams params) {
        super(params);
        this.orderCode = params.orderCode;
        this.carrierId = params.carrierId;
        this.store = params.store;
        this.storeName = params.storeName;
        this.items = params.items;
        this.deliveryMode = params.deliveryMode;
        this.shippingDate = params.shippingDate;
        this.customerName = params.customerName;
        this.receiverName = params.receiverName;
        this.deliveryAddress = params.deliveryAddress;
        this.paymentMode = params.paymentMode;
        this.paymentStatus = params.paymentStatus;
        this.itemsRefIds = params.itemsRefIds;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getShippingDate() {
        return shippingDate;
    }

    public void setShippingDate(String shippingDate) {
        this.shippingDate = shippingDate;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public Integer getItems() {
        return items;
    }

    public void setItems(Integer items) {
        this.items = items;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public ArrayList<String> getItemsRefIds() {
        return itemsRefIds;
    }

    public void setItemsRefIds(ArrayList<String> itemsRefIds) {
        this.itemsRefIds = itemsRefIds;
    }

    /**
     * Joins the ids with a comma and a space, for example ["A1", "B2"] becomes "A1, B2". An empty
     * list gives an empty string, and a null list gives null.
     */
    public String getItemsRefIdsAsString() {
        return StringUtils.join(itemsRefIds, ", ");
    }

    @Override
    public PrinterParams generateClone() {
        return new ChedrauiPrinterParams(this);
    }

    @Override
    public void setPrinterData(Data data) {
        Order order;
        // For a round, the order is taken at the index given by data.getOrderIdPosition. Otherwise
        // the data's order is used as it is.
        if (data.getOrder().isRound()) {
            Round round = (Round) data.getOrder();
            order = round.getOrder(data.getOrderIdPosition());
        } else {
            order = (Order) data.getOrder();
        }
        setOrderCode(order.getSequenceId());
        setOrderNumber(order.getInternalVtexId());
        setCarrierId(order.getCarrierId());
        // Store is the text before the first hyphen, for example "123-456" gives "123". A value
        // with no hyphen is used whole.
        String[] splitClient = order.getOrderIdClient().split("-");
        setStore(splitClient[0]);
        setStoreName(order.getStoreName());
        setDeliveryMode(order.getCarrierName());
        setShippingDate(order.getShippingDate().toString());
        setCustomerName(order.getCustomerName());
        setReceiverName(order.getReceiverName());
        // The address text is built by the shared PrinterParams helper, so all printer types
        // format it the same way.
        setDeliveryAddress(PrinterParams.buildDeliveryAddress(order));
        setPaymentMode(order.getPaymentSystemName());
        setPaymentStatus(order.getPaymentStatusTitle());

        int countItems = 0;
        int itemQuantity;
        ArrayList<String> itemsRefIds = new ArrayList<>();
        // Every product adds its reference id. Its quantity comes from the first state that holds,
        // checked in this order: picked, substituted, virtual substitutes. A product in none of
        // these states adds 0. For example, one product picked with 2 units and one substituted
        // with 3 units give items = 5.
        for (Product product : DataHolder.getInstance().getPickedProducts()) {
            itemsRefIds.add(product.getRefId());
            if (product.isPicked()) {
                itemQuantity = product.getPickedQuantity();
                countItems += itemQuantity;
            } else if (product.isSubstituted()) {
                itemQuantity = product.getSubstitutedQuantity();
                countItems += itemQuantity;
            } else if (product.hasVirtualSubstitutes()) {
                itemQuantity = product.getVirtualSubstitutesQuantity();
                countItems += itemQuantity;
            }
        }
        // Both values are set only after the loop, replacing any earlier list and count.
        setItemsRefIds(itemsRefIds);
        setItems(countItems);
    }

}
