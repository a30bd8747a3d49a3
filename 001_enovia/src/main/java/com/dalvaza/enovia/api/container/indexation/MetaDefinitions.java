/*
 * Provides two stateless Guava Functions over MetaDefinition for collection transforms. One maps a
 * definition to its name; the other maps it to a short descriptive string for messages.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.MetaDefinition;
import com.google.common.base.Function;

public final class MetaDefinitions {
  private MetaDefinitions() {
  }
  
  public static final Function<MetaDefinition, String> METADEF_HUMAN_READABLE = new Function<MetaDefinition, String>() {
    @Override
    public String apply(MetaDefinition metaDef) {
      return "MetaDefinition={name='" + metaDef.getName() + "', expression=''}";
    }
  };
  
  public static final Function<MetaDefinition, String> METADEF_NAME = new Function<MetaDefinition, String>() {
    @Override
    public String apply(MetaDefinition metaDef) {
      return metaDef.getName();
    }
  };
}
