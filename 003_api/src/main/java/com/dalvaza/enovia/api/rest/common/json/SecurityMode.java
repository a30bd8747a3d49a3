/*
 * Lists three authentication modes: internal, HTTP Basic and CAS.
 */
package com.dalvaza.enovia.api.rest.common.json;

public enum SecurityMode {
    INTERNAL, BASIC_HTTP, CAS
}
