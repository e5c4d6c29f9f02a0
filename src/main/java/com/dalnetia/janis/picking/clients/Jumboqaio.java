/*
 * QA profile that inherits every JumboColombiaIo flag and check under its own name and URL. Its
 * public constructor reaches the package-private parent constructor.
 */
package com.dalnetia.janis.picking.clients;

public class Jumboqaio extends JumboColombiaIo {


    public static final String CLIENT_HASH = "7096074e6452ae636efa93d7519040fe";

    public Jumboqaio() {
        super("tiendasjumboqaio", "https://picking-qa.example/api");
    }

}
