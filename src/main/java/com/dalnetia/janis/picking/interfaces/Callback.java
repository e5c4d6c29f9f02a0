package com.dalnetia.janis.picking.interfaces;

/**
 * A result handed back once an action ends: an Error, or other data, or null.
 */
public interface Callback {
    void run(Object data);

    void run(Object data, Object data2);
}
