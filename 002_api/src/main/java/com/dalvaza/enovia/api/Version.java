/*
 * Holds the product version string that ApiConstants reuses as its minor version.
 */
package com.dalvaza.enovia.api;

public class Version {

	public static final String productVersion = "V6R2019x.FD05.V2";

}
