package com.dalvaza.enovia.api.container.indexation.config;

/**
 * Only AUTO_DISCOVER has no counterpart in BusinessObjectGlobalIndexationScope. XML names these
 * constants directly, so renaming one breaks existing files.
 */
public enum RelationshipGlobalIndexationScope {

  /**
   * This mode will index the relationships objects that have been detected by the Relationship event queries. 
   */
  QUERY,
  
  /**
   * This mode will index the relationship objects on objects that have a top-most type, regardless of the detected objects for the object queries and relationships events.
   */
  ALL_TOP_TYPES,
  
  /**
   * This mode will index the relationship objects on all the objects, regardless of the type.
   */
  ALL_SEEDS,
  
  /**
   * This mode will index the relationship objects discovered base on the relationships events.
   */
  AUTO_DISCOVER;
  
}
