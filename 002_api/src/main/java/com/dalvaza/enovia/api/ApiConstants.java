/*
 * Publishes the API version as a numeric major part plus the minor string from Version.
 */
package com.dalvaza.enovia.api;

public final class ApiConstants {

	private ApiConstants() {

	}

	public static int MAJOR_VERSION=3;
	public static String MINOR_VERSION=Version.productVersion;

}
