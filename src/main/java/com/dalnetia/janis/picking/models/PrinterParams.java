/*
 * Base for print job parameters: it holds the package count, order number and printer name, and
 * leaves cloning and the loading of order data to subclasses through generateClone and
 * setPrinterData. The nested Data class is the parameter type of setPrinterData and carries the
 * order, a list of order ids and package position values. buildDeliveryAddress turns an order's
 * street and neighborhood into one printable line.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class PrinterParams implements Serializable {

    private int packageCount;
    private String orderNumber;
    private String printer;

    protected PrinterParams() { }

    /**
     * Copies the three base fields, so a subclass's generateClone can chain to it and then copy
     * its own fields.
     */
    protected PrinterParams(PrinterParams params) {
        this.packageCount = params.packageCount;
        this.orderNumber = params.orderNumber;
        this.printer = params.printer;
    }

    public abstract PrinterParams generateClone();

    public abstract void setPrinterData(PrinterParams.Data data);

    public int getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(int packageCount) {
        this.packageCount = packageCount;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    /**
     * Returns empty text in place of any value Utils.isEmpty reports as empty, and the value
     * itself otherwise.
     */
    protected String curateValue(String value) {
        return Utils.isEmpty(value)? "" : value;
    }

    /**
     * Round orders supply no street or neighborhood and print as a dash. Other orders are cast to
     * Order, so a non-round BaseOrder of another type throws ClassCastException.
     */
    public static String buildDeliveryAddress(BaseOrder order) {

        String street = order.isRound() ? null: ((Order) order).getShippingAddress();
        String neighborhood = order.isRound() ? null : ((Order) order).getShippingNeighborhood();

        // Street Oak-St with neighborhood North gives Oak-St North, North alone gives North, and
        // neither gives -. The Order setters already turned inner spaces into hyphens, so this
        // space is the only separator between the two parts.
        String address = null;
        if (!Utils.isEmpty(street)) address = street;
        if (!Utils.isEmpty(neighborhood)) address = (address != null)? address + " " + neighborhood : neighborhood;

        return (address == null)? "-" : address;
    }

    public static class Data {

        private BaseOrder order;
        /**
         * Final and added to, never replaced: two setOrdersIds calls with [1, 2] leave [1, 2, 1,
         * 2], and getOrdersIds returns this same list.
         */
        private final ArrayList<Long> ordersIds = new ArrayList<>();
        private String packageName;
        /**
         * These boxed fields stay null until their setters are called.
         */
        private Integer packageCount;
        private Integer orderIdPosition;
        private Integer packageOrderIndex;
        private Integer totalPackagesCount;

        public void setOrder(BaseOrder order) {
            this.order = order;
        }

        public BaseOrder getOrder() {
            return order;
        }

        public void setOrdersIds(ArrayList<Long> ordersIds) {
            this.ordersIds.addAll(ordersIds);
        }

        public ArrayList<Long> getOrdersIds() {
            return ordersIds;
        }

        public void setOrderIdPosition(Integer orderIdPosition) {
            this.orderIdPosition = orderIdPosition;
        }

        public Integer getOrderIdPosition() {
            return orderIdPosition;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageCount(Integer packageCount) {
            this.packageCount = packageCount;
        }

        public Integer getPackageCount() {
            return packageCount;
        }

        public void setPackageOrderIndex(Integer packageOrderIndex) {
            this.packageOrderIndex = packageOrderIndex;
        }

        public Integer getPackageOrderIndex() {
            return packageOrderIndex;
        }

        public void setTotalPackagesCount(Integer totalPackagesCount) {
            this.totalPackagesCount = totalPackagesCount;
        }

        public Integer getTotalPackagesCount() {
            return totalPackagesCount;
        }
    }
}
