package com.dalvaza.enovia.api.client.datamodel;

/**
 * One property of a page (or of an admin object): a name and a value, which may be null.
 */
public class PropertyHolder {

  private final String name;
  private final String value;

  public PropertyHolder(final String name, final String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

}
