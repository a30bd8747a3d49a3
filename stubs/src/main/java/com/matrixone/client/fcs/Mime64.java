// Stand-in for the vendor ENOVIA ADK (com.matrixone.client.fcs), written from the project's call sites.
package com.matrixone.client.fcs;

import java.util.Base64;

public class Mime64 {
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
