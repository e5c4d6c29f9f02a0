/*
 * Keeps every Aruma setting under a different client code and API base.
 */
package com.dalnetia.janis.picking.clients;

public class Arumaqa extends Aruma{

	public static final String CLIENT_HASH = "34dc5782b16bd312f42a41419867d848";

	public Arumaqa() {
		super("arumaqa", "https://janisqa.in/api");
	}
}
