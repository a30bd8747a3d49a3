package com.dalvaza.enovia.api.container.indexation.config;

/**
 * XML files name these constants directly, so renaming one invalidates configurations that use it.
 */
public enum BusinessObjectGlobalIndexationScope {

  /**
   * This mode will affect the objects that have been detected by the Objects queries. 
   */
  QUERY,
  
  /**
   * This mode will index the objects that have a top-most type, regardless of the detected objects for the objectqueries. 
   */
  ALL_TOP_TYPES,
  
  /**
   * This mode will index all the objects, regardless of the type.
   */
  ALL_SEEDS;
  
}
