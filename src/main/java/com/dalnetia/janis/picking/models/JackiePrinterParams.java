/*
 * Fills the values for one Jackie package label from a Data object and from DataHolder's picked
 * products, all in setPrinterData through private setters. Most text getters pass their value
 * through the inherited curateValue before returning it. Client name and carrier name have their
 * spaces turned into hyphens when set. packagesOrder lists each package of this print as
 * "index-total". generateClone copies every field through the private constructor.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class JackiePrinterParams extends PrinterParams {
    private String clientName;
    private String sector;
    private String route;
    private String officeDate;
    private String roundNumber;
    private String deliveryWindow;
    private String websiteName;
    private String storeName;
    private String shippingAddress;
    private String shippingNeighborhood;
    private String basketNumber;
    private String carrierName;
    private int totalPackagesCount;
    private String packagesOrder;

    public JackiePrinterParams() {
    }

    private JackiePrinterParams(JackiePrinterParams params) {
        super(params);
        this.clientName = params.clientName;
        this.sector = params.sector;
        this.route = params.route;
        this.officeDate = params.officeDate;
        this.roundNumber = params.roundNumber;
        this.deliveryWindow = params.deliveryWindow;
        this.websiteName = params.websiteName;
        this.storeName = params.storeName;
        this.shippingAddress = params.shippingAddress;
        this.shippingNeighborhood = params.shippingNeighborhood;
        this.basketNumber = params.basketNumber;
        this.carrierName = params.carrierName;
        this.totalPackagesCount = params.totalPackagesCount;
        this.packagesOrder = params.packagesOrder;
    }

    public String getOfficeDate() {
        return officeDate;
    }

    private void setOfficeDate(String officeDate) {
        this.officeDate = officeDate;
    }

    public String getClientName() {
        return clientName;
    }

    private void setClientName(String clientName) {
        // Each single space becomes a hyphen, so the caller must pass a non-null name.
        this.clientName = clientName.replaceAll(" ", "-");
    }

    public String getSector() {
        return sector;
    }

    private void setSector(String sector) {
        this.sector = sector;
    }

    public String getRoute() {
        return route;
    }

    private void setRoute(String route) {
        this.route = route;
    }

    public String getRoundNumber() {
        return roundNumber;
    }

    private void setRoundNumber(String roundNumber) {
        this.roundNumber = roundNumber;
    }

    public String getStoreName() {
        return curateValue(storeName);
    }

    private void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getShippingAddress() {
        return curateValue(shippingAddress);
    }

    private void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public String getShippingNeighborhood() {
        return curateValue(shippingNeighborhood);
    }

    private void setShippingNeighborhood(String shippingNeighborhood) {
        this.shippingNeighborhood = shippingNeighborhood;
    }

    public String getWebsiteName() {
        return curateValue(websiteName);
    }

    private void setWebsiteName(String websiteName) {
        this.websiteName = websiteName;
    }

    public String getDeliveryWindow() {
        return curateValue(deliveryWindow);
    }

    private void setDeliveryWindow(String deliveryWindow) {
        this.deliveryWindow = deliveryWindow;
    }

    public String getBasketNumber() {
        return curateValue(basketNumber);
    }

    private void setBasketNumber(String basketNumber) {
        this.basketNumber = basketNumber;
    }

    public String getCarrierName() {
        return curateValue(carrierName);
    }

    private void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getPackagesOrder() {
        return packagesOrder;
    }

    private void setPackagesOrder(String packagesOrder) {
        this.packagesOrder = packagesOrder;
    }

    public int getTotalPackagesCount() {
        return totalPackagesCount;
    }

    private void setTotalPackagesCount(int totalPackagesCount) {
        this.totalPackagesCount = totalPackagesCount;
    }

    @Override
    public PrinterParams generateClone() {
        return new JackiePrinterParams(this);
    }

    @Override
    public void setPrinterData(Data data) {
        // With no order, every field keeps its previous or default value.
        if (data.getOrder() == null)
            return;
        boolean isRound = data.getOrder().isRound();
        // When data has no package count, the count already held from PrinterParams is kept, and
        // the package loop below uses it.
        if (data.getPackageCount() != null)
            setPackageCount(data.getPackageCount());
        setSector(data.getPackageName());
        LinkedList<Product> allPickedProducts = DataHolder.getInstance().getPickedProducts();
        // The first picked product supplies the route, office date and client name, so the list
        // must not be empty here.
        Product product = allPickedProducts.get(0);
        setRoute(product.getCarrierDescription());
        setOfficeDate(product.getOfficeDate());
        String clientName = product.getClientFullName();
        // Keeps at most the first 15 characters and then appends the picker's last name in
        // parentheses. For example, "aaaaa bbbbb cccccc" with last name "X" becomes "aaaaa bbbbb
        // ccc(X)", and after setClientName it reads "aaaaa-bbbbb-ccc(X)".
        setClientName((clientName.length() >= 15 ? clientName.substring(0, 15) : clientName) + "(" + DataHolder.getInstance().getPickerLastName() + ")");
        // -1 marks that no current order is known. In that case the order-number search matches no
        // product with order -1, and the round lookup below is skipped.
        long currentOrder = -1;
        if (!data.getOrdersIds().isEmpty() && data.getOrderIdPosition() != null)
            currentOrder = data.getOrdersIds().get(data.getOrderIdPosition());
        // Stops at the first product of the current order, or does not run at all if an order
        // number is already set, for example one copied by generateClone.
        for (int i = 0; i < allPickedProducts.size() && Utils.isEmpty(getOrderNumber()); ++i) {
            product = allPickedProducts.get(i);
            if (product.getOrder() == currentOrder)
                setOrderNumber(product.getOrderSeq());
        }
        // A round prints its own id, and a single order prints "0".
        setRoundNumber(isRound ? data.getOrder().getId().toString() : "0");
        // Inside a round, the carrier of the current order is used. Otherwise the carrier of
        // data's order is used directly.
        String carrierName = isRound && currentOrder != -1 ? ((Round) data.getOrder()).getOrderById(currentOrder).getCarrierName() : data.getOrder().getCarrierName();
        // An empty or null name prints "-". Each run of whitespace becomes one hyphen, for example
        // "Express  Home" gives "Express-Home".
        setCarrierName(StringUtils.isEmpty(carrierName) ? "-" : carrierName.replaceAll("\\s+", "-"));
        if (data.getTotalPackagesCount() != null)
            setTotalPackagesCount(data.getTotalPackagesCount());
        StringBuilder packagesCurrentOrder = new StringBuilder();
        // Adds one entry per package of this print, numbered upward from getPackageOrderIndex
        // against the total. For example, index 3, count 2 and total 10 give "3-10,4-10". A null
        // index or a count of 0 gives an empty string. If data had no total, totalPackagesCount
        // keeps its earlier value, 0 by default.
        for (int i = 0; i < getPackageCount() && data.getPackageOrderIndex() != null; ++i) {
            // The comma goes only between entries, never before the first one.
            if (packagesCurrentOrder.length() > 0)
                packagesCurrentOrder.append(",");
            packagesCurrentOrder.append(data.getPackageOrderIndex() + i).append("-").append(totalPackagesCount);
        }
        setPackagesOrder(packagesCurrentOrder.toString());
    }
}
