/*
 * Keeps every Auroraco flag and barcode check under a different client code and API base.
 */
package com.dalnetia.janis.picking.clients;

public class Auroracoqa extends Auroraco {

	public static final String CLIENT_HASH = "2a8ce87b48654c700bbf78884d2b668b";

	public Auroracoqa() {
		super("jumbocolombiafoodqa", "https://janisqa.in/api");
	}
}
