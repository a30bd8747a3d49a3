// Stand-in for the vendor ENOVIA ADK (com.matrixone.fcs.common), written from the project's call sites.
package com.matrixone.fcs.common;

public class Resources {
	public static boolean isNull(String value) {
		return value == null || value.isEmpty();
	}
}
