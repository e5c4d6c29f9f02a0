/*
 * QA profile that inherits every Geant setting and the basket rule, with its own client name and
 * URL.
 */
package com.dalnetia.janis.picking.clients;

public class Geantqa extends Geant{
    public static final String CLIENT_HASH = "31e773ec506eb7a15f22b77230fc62fd";

    Geantqa(){
        super("discogdu", "https://picking-qa.example/api");
    }
}
