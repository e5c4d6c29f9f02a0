/*
 * Reuses all Auroracl flags and the basket pattern with another client code and API base.
 */
package com.dalnetia.janis.picking.clients;

public class Auroraclqa extends Auroracl {

	public static final String CLIENT_HASH = "843af8a6256e61773b18602cb98ef951";

	public Auroraclqa() {
		super("jumboprepro", "https://janisqa.in/api");
	}
}
