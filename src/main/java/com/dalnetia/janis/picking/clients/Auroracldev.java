/*
 * Keeps every Auroracl flag and basket pattern under a different client code and API base.
 */
package com.dalnetia.janis.picking.clients;

public class Auroracldev extends Auroracl {

	public static final String CLIENT_HASH = "c93011cece9c754525c256d164ab0b42";

	public Auroracldev() {
		super("jumbochilehomolog", "https://janisdev.in/api");
	}
}
