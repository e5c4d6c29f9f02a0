package com.dalnetia.janis.picking.persistance;

import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Product;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Local store of the in-progress picking order of each employee.
 */
public interface IDataAccessProxy {

    void savePickingOrderForEmployee(String employeeId, BaseOrder order, LinkedList<Product> products);

    boolean deletePickingOrderForEmployee(String employeeId);

    JSONObject getEmployeePickingOrder(String employeeId);

}
