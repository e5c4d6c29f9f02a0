/*
 * QA profile that keeps all LaTorre flags and the basket rule under its own name and URL.
 */
package com.dalnetia.janis.picking.clients;

public class LaTorreqa extends LaTorre {
    public static final String CLIENT_HASH = "f70f5445c6c48542f7c55fbcb0a738e7";
    LaTorreqa() {
        super("latorrepruebas", "https://picking-qa.example/api");
    }
}
