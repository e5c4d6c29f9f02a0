/*
 * Persists an employee's in-progress picking order as a JSON string in the USER preference store,
 * keyed by employee id. Saving serialises the order and its products via JanisApi, and reading
 * parses the string back into a JSONObject.
 */
package com.dalnetia.janis.picking.persistance;

import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.PrefsManager;

import java.util.LinkedList;

import org.json.JSONObject;

public class PrefDataAccessProxy implements IDataAccessProxy {

    private PrefsManager prefsManager;

    public PrefDataAccessProxy() {
        this.prefsManager = new PrefsManager();
    }

    @Override
    public void savePickingOrderForEmployee(String employeeId, BaseOrder order, LinkedList<Product> products) {
        String orderData = JanisApi.getOrderData(order, products).toString();
        prefsManager.setString(PrefsManager.STORES.USER, employeeId, orderData);
    }

    @Override
    public boolean deletePickingOrderForEmployee(String employeeId) {
        prefsManager.remove(PrefsManager.STORES.USER, employeeId);
        // Reports success whether or not a value was stored.
        return true;
    }

    @Override
    public JSONObject getEmployeePickingOrder(String employeeId) {
        String employeeOrder = prefsManager.getString(PrefsManager.STORES.USER, employeeId);
        // Returns null both when nothing is stored and when the stored text fails to parse as
        // JSON.
        if (employeeOrder != null) {
            try {
                return new JSONObject(employeeOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
