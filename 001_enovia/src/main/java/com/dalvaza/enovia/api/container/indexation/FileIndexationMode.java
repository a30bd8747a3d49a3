/*
 * Names the file indexation modes that callers choose between; no behaviour is attached to them
 * here.
 */
package com.dalvaza.enovia.api.container.indexation;

public enum FileIndexationMode {

    NONE,
    GET_CHECKOUT_INFOS,
    GET_CHECKOUT_INFOS_AND_CREATE_TICKETS
}
