package com.dalnetia.janis.picking.models;

/**
 * The customer of the order being picked, as the order response gives it.
 */
public class Customer {
    private String phone;
    private String membershipNumber;
    private String fullName;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMembershipNumber() {
        return membershipNumber;
    }

    public void setMembershipNumber(String membershipNumber) {
        this.membershipNumber = membershipNumber;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
