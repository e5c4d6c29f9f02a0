/*
 * Development profile that reuses all Jackie behaviour under its own client name and URL.
 */
package com.dalnetia.janis.picking.clients;

public class Jackieqadev extends Jackie {
    public static final String CLIENT_HASH = "4e053476f20ab14af5b319e82dfd4c84";
    public Jackieqadev() {
        super("unimarcdev", "https://picking-qa.example/api");
    }
}
