/*
 * Holds the product version string as a single public constant.
 */
package com.dalvaza.enovia.api;

public class Version {

    public static final String productVersion = "V6R2023x.FD01.V11";
}
