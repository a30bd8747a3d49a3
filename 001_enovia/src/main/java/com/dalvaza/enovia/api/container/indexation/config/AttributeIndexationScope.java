package com.dalvaza.enovia.api.container.indexation.config;

/**
 * XML files give these constants by name, so renaming one breaks configurations that use it.
 */
public enum AttributeIndexationScope {
    /**
     * Only indexes the attributes in the query WHERE (type/name/revision).
     */
    QUERY,
    
    TYPE,
    
    /**
     * Indexes all the types accross hierarchies.
     */
    TYPE_AND_CHILDREN;
}
