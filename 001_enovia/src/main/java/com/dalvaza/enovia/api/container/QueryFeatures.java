package com.dalvaza.enovia.api.container;

/**
 * Enum describing the different features of the query api
 */
public enum QueryFeatures {
    /**
     * Each constant names one optional capability of the query API.
     */
    MULTIPLE_WHERE_CLAUSE_DATE_SUBSTITUTION,
    ADMIN_TYPE_PROPERTY_SERVLET,
    PATH_SUB_QUERIES,
    PATH_QUERIES_AS_ANY_OBJECT_QUERIES;
}
