/*
 * Exposes two user-information holders, one for grants, one for denies.
 */
package com.dalvaza.enovia.api.rest.server.config;

public interface DynamicCASSecurityConfig {
    UserInformationsHolder getGrants();

    UserInformationsHolder getDenies();
}
