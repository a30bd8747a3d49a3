/*
 * Supplies an SSO login and password as strings to code that needs them.
 */
package com.dalvaza.enovia.api.client;

public abstract interface ClientOptions
{
  public abstract String getSSOLogin();

  public abstract String getSSOPassword();
}
