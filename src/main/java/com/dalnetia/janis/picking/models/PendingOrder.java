/*
 * Extends Order with the state of an order that is waiting to be completed: a pending status code
 * and its name, whether substitutes or candidates exist, the list of products and the item totals.
 * Only wasConfirmedByClient holds logic; the other members are accessors.
 */
package com.dalnetia.janis.picking.models;

import java.util.ArrayList;
import java.util.List;

public class PendingOrder extends Order {
    
    private int pendingStatus;

    private String statusName;

    private boolean hasSubstitutes;

    private boolean hasCandidates;

    private List<PendingOrderProduct> products;

    private Integer totalItemsCount;

    private Integer totalPickedCount;

    /**
     * Clears the inherited id, sequenceId and picker and starts with an empty product list; the
     * two totals stay null until set.
     */
    public PendingOrder() {
        this.id = null;
        this.sequenceId = null;
        this.pendingStatus = 0;
        this.statusName = null;
        this.picker = null;
        this.hasSubstitutes = false;
        this.hasCandidates = false;
        this.products = new ArrayList<>();
    }

    public int getPendingStatus() {
        return pendingStatus;
    }

    public void setPendingStatus(int pendingStatus) {
        this.pendingStatus = pendingStatus;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public boolean isHasSubstitutes() {
        return hasSubstitutes;
    }

    public void setHasSubstitutes(boolean hasSubstitutes) {
        this.hasSubstitutes = hasSubstitutes;
    }

    public boolean isHasCandidates() {
        return hasCandidates;
    }

    public void setHasCandidates(boolean hasCandidates) {
        this.hasCandidates = hasCandidates;
    }

    public List<PendingOrderProduct> getProducts() {
        return products;
    }

    public void setProducts(List<PendingOrderProduct> products) {
        // Stores the given list itself, replacing the empty one created by the constructor.
        this.products = products;
    }

    /**
     * Every code other than 27 counts as confirmed, including the default 0 set by the
     * constructor.
     */
    public boolean wasConfirmedByClient() {

        // 27: status still waiting for the client's confirmation
        return (pendingStatus != 27);
    }

    public Integer getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(Integer totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    public Integer getTotalPickedCount() {
        return totalPickedCount;
    }

    public void setTotalPickedCount(Integer totalPickedCount) {
        this.totalPickedCount = totalPickedCount;
    }
}
