/*
 * QA profile that keeps every Jackie setting and override, with its own client name and URL.
 */
package com.dalnetia.janis.picking.clients;

public class Jackieqa extends Jackie {
    public static final String CLIENT_HASH = "6eacc23f748129358a9b101c7ff818b6";
    public Jackieqa() {
        super("unimarcqa", "https://picking-qa.example/api");
    }
}
