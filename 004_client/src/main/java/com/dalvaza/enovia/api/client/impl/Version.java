/*
 * Holds the product version string as a public constant.
 */
package com.dalvaza.enovia.api.client.impl;

public class Version
{
  public static final String productVersion = "V6R2023x.FD02.V4";
}
