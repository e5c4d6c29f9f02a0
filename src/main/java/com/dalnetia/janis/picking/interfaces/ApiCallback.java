package com.dalnetia.janis.picking.interfaces;

/**
 * The end of a request: its data, a failure carrying a value (error text, code or response),
 * or a failure of the transport.
 */
public interface ApiCallback<T> {
    void onResponse(T data);

    void onFailure(T error);

    void onFailure(Throwable throwable);
}
