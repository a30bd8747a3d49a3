package com.dalvaza.enovia.api.client.datamodel;

import java.util.Collection;

/**
 * One ENOVIA page admin object (ERC_*): its name, its modified date as ENOVIA text and its
 * properties. The property "type" names the target type; the others map an attribute to a label.
 * The property collection may be null (the binary storage writes it as -1).
 */
public class PageHolder {

  private final String name;
  private final String modified;
  private final Collection<PropertyHolder> properties;

  public PageHolder(final String name, final String modified, final Collection<PropertyHolder> properties) {
    this.name = name;
    this.modified = modified;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public String getModified() {
    return modified;
  }

  public Collection<PropertyHolder> getProperties() {
    return properties;
  }

}
