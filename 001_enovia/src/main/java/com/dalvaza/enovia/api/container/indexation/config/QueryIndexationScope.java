package com.dalvaza.enovia.api.container.indexation.config;

/**
 * TOP is the ObjectQuery default when no indexation-scope element is given.
 */
public enum QueryIndexationScope {
    /**
     * Only index the objects found at the top.
     */
    TOP,
    
    /**
     * Index the parent seed object.
     */
    SEEDS;
}
