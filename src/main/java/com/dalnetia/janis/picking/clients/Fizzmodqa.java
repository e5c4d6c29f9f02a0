package com.dalnetia.janis.picking.clients;

/**
 * QA variant with the same client name and checks as Dalnetia. Only the API base URL differs.
 */
public class Fizzmodqa extends Dalnetia{
    public static final String CLIENT_HASH = "2a566c12bf58ad08b70db644032ed648";
    public Fizzmodqa(){
        super("fizzmodarg", "https://picking-qa.example/api");
    }
}
