/*
 * Groups picking groups under one package of an order, along with a quantity, type and name.
 * getPickingGroupNameList builds the distinct group names in the order they first appear, and
 * equality depends on the id alone. The copy constructor copies field values but shares the
 * original's picking group list instance.
 */
package com.dalnetia.janis.picking.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Package implements Serializable {
    private Integer id;
    private Integer qty = 0;
    private Long orderId;
    private String type;
    private String name;
    private List<PickingGroup> pickingGroupList;

    public Package(){
        this.pickingGroupList = new ArrayList<>();
    }

    public Package(Package pack) {
        this.id = pack.getId();
        this.qty = pack.getQty();
        this.orderId = pack.getOrderId();
        this.type = pack.getType();
        this.name = pack.getName();
        // Shares the same list object instead of copying it, so adding a group to either package
        // changes both.
        this.pickingGroupList = pack.getPickingGroupList();
    }

    public List<String> getPickingGroupNameList() {
        List<String> pickingGroupNameList = new ArrayList<>();
        // Keeps the first occurrence of each name in list order, so groups named A, B, A give [A,
        // B]. The contains check scans the result each time, so cost grows with the square of the
        // group count.
        for (PickingGroup pickingGroup : this.pickingGroupList) {
            String name = pickingGroup.getName();
            if (!pickingGroupNameList.contains(name)){
                pickingGroupNameList.add(name);
            }
        }
        return pickingGroupNameList;
    }

    public List<PickingGroup> getPickingGroupList() {
        return pickingGroupList;
    }

    public void setPickingGroupList(List<PickingGroup> pickingGroupList) {
        this.pickingGroupList = pickingGroupList;
    }

    public void addPickingGroup(PickingGroup pickingGroup) {
        this.pickingGroupList.add(pickingGroup);
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long order_id) {
        this.orderId = order_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        // Compares ids only and ignores name, type and groups, so two packages with the same id
        // are equal.
        if (obj instanceof Package && obj != null){
            isEquals = ((Package) obj).getId() == this.id;
        }
        return isEquals;
    }

}
