package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.InterfaceType;

import java.util.Collection;

public interface InterfaceTypeQuery extends TypeQuery<InterfaceType> {
  String getId();
  
  String getName();

  /**
   * This method returns the list of selectables to retrieve
   * @return the list of selectables attached to this query
   */
  Collection<Selectable> getSelectables();
}
