/*
 * QA profile with all Jumboar settings plus pending basket status, which is set after the parent
 * constructor has finished.
 */
package com.dalnetia.janis.picking.clients;

public class Jumboarqa extends Jumboar {


    public static final String CLIENT_HASH = "c1aec600a8ec9afe3f8ae48c8a61b7a4";

    public Jumboarqa(){
        super("jumboargentinaqa", "https://picking-qa.example/api");
        setPendingBasketStatus(true);
    }

}
