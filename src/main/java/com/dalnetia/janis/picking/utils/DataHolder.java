/*
 * Keeps the app's current session state in one shared in-memory instance. That state covers raw
 * server payloads, the picker's identifiers, the order being picked with its customer, packages
 * and picked products, and lookup lists. Setters store references as given and getters return
 * them, so callers share the same list objects. The device phone number and area differ: their
 * setters write through to SharedPrefs and their getters reload from there when the in-memory
 * value is empty. sync hands off to DataSync.syncBaskets, which reads back the order and main data
 * stored here.
 */
package com.dalnetia.janis.picking.utils;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Customer;
import com.dalnetia.janis.picking.models.Package;
import com.dalnetia.janis.picking.models.Product;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Helper class that stores data in use. Can be sync with the server data to restore it.
 */
public class DataHolder {
    /**
     * Created eagerly and never reset here, so the null check in getInstance does not fire.
     */
    private static DataHolder holder = new DataHolder();

    private String data;
    /**
     * Expected to hold JSON object text; DataSync.syncBaskets parses it and reads its pick_partial
     * entry.
     */
    private String mainData;
    private String clientHash;
    private String employeeId;
    private String clientName;
    private String scanditKey;
    private String pickerLastName;
    private String devicePhoneNumber;
    private String devicePhoneArea;
    private BaseOrder order;
    private Customer customer;
    private ArrayList<Package> packageList;
    private LinkedList<Product> pickedProducts;
    private ArrayList<String> warehouseNames;
    private ArrayList<String> motivesMissingProduct;
    private boolean hasOnlyPrePickingRounds = false;

    private static final String DEVICE_PHONE_NUMBER_KEY = "PHONE_NUMBER";
    private static final String DEVICE_PHONE_AREA_KEY = "PHONE_AREA";

    public static DataHolder getInstance() {
        if (holder == null) {
            holder = new DataHolder();
        }
        return holder;
    }

    public void setData(String data) {
        this.data = data;
    }

    public DataHolder setMainData(String mainData) {
        this.mainData = mainData;
        return this;
    }

    /**
     * Needs setOrder and setMainData first. syncBaskets returns early when the order already has
     * baskets, and otherwise parses mainData and matches basket entries against the order's ids;
     * failures, including a null order, are caught and logged inside syncBaskets, not thrown here.
     */
    public void sync() {
        DataSync.get().syncBaskets();
    }
    public DataHolder setOrder(BaseOrder order) {
        this.order = order;
        return this;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setClientHash(String clientHash) {
        this.clientHash = clientHash;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public DataHolder setScanditKey(String scanditKey) {
        this.scanditKey = scanditKey;
        return this;
    }

    public void setPickerLastName(String pickerLastName) {
        this.pickerLastName = pickerLastName;
    }

    public void setPackageList(ArrayList<Package> packageList) {
        this.packageList = packageList;
    }

    public void setPickedProducts(LinkedList<Product> pickedProducts) {
        this.pickedProducts = pickedProducts;
    }

    public void setWarehouseNames(ArrayList<String> warehouseNames) {
        this.warehouseNames = warehouseNames;
    }

    public void setMotivesMissingProduct(ArrayList<String> motivesMissingProduct) {
        this.motivesMissingProduct = motivesMissingProduct;
    }

    public void setHasOnlyPrePickingRounds(boolean hasOnlyPrePickingRounds) {
        this.hasOnlyPrePickingRounds = hasOnlyPrePickingRounds;
    }

    public void setDevicePhoneNumber(String devicePhoneNumber) {
        this.devicePhoneNumber = devicePhoneNumber;
        // Persisted under PHONE_NUMBER so getDevicePhoneNumber can restore it when the in-memory
        // value is empty.
        SharedPrefs.save(JanisPickingApp.get().getApplicationContext(), DEVICE_PHONE_NUMBER_KEY, this.devicePhoneNumber);
    }

    public void setDevicePhoneArea(String devicePhoneArea) {
        this.devicePhoneArea = devicePhoneArea;
        SharedPrefs.save(JanisPickingApp.get().getApplicationContext(), DEVICE_PHONE_AREA_KEY, this.devicePhoneArea);
    }

    public String getData() {
        return data;
    }

    public String getMainData() {
        return mainData;
    }

    public BaseOrder getOrder() {
        return order;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getClientHash() {
        return clientHash;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getScanditKey() {
        return scanditKey;
    }

    public String getPickerLastName() {
        return pickerLastName;
    }

    public ArrayList<Package> getPackageList() {
        return packageList;
    }

    /**
     * Returned without copying; changes made by the caller alter the held list.
     */
    public LinkedList<Product> getPickedProducts() {
        return pickedProducts;
    }

    public ArrayList<String> getWarehouseNames() {
        return warehouseNames;
    }

    /**
     * A list set through the setter wins; if none was set, four default reasons are created once
     * and cached in the field, so later calls return that same list.
     */
    public ArrayList<String> getMotivesMissingProduct() {
        if (motivesMissingProduct == null) {
            motivesMissingProduct = new ArrayList<>();
            motivesMissingProduct.add("Falta stock");
            motivesMissingProduct.add("Producto en mal estado");
            motivesMissingProduct.add("Producto con corta fecha de vencimiento");
            motivesMissingProduct.add("Packaging da\u00f1ado");
        }

        return motivesMissingProduct;
    }

    public boolean hasOnlyPrePickingRounds() {
        return hasOnlyPrePickingRounds;
    }

    public String getDevicePhoneNumber() {
        // While the in-memory value is empty, each call reads SharedPrefs again and caches
        // whatever it returns.
        if (Utils.isEmpty(devicePhoneNumber)) {
            // If the device phone number has not yet been taken, try to get it from the SharedPrefs.
            devicePhoneNumber = SharedPrefs.getString(JanisPickingApp.get().getApplicationContext(), DEVICE_PHONE_NUMBER_KEY);
        }

        return devicePhoneNumber;
    }

    public String getDevicePhoneArea() {
        // Same lazy reload as getDevicePhoneNumber, under PHONE_AREA.
        if (Utils.isEmpty(devicePhoneArea)) {
            // If the device phone area has not yet been taken, try to get it from the SharedPrefs.
            devicePhoneArea = SharedPrefs.getString(JanisPickingApp.get().getApplicationContext(), DEVICE_PHONE_AREA_KEY);
        }

        return devicePhoneArea;
    }
}
