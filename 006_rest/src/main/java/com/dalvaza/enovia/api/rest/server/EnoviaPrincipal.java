package com.dalvaza.enovia.api.rest.server;

/**
 * Represents an Enovia Principal.
 */
public interface EnoviaPrincipal {

    /**
     * @return the user login used by Enovia.
     */
    String getLogin();

    /**
     * @return the user role used by Enovia.
     */
    String getRole();

    /**
     * @return the Enovia vault, this vault is the vault the user is working on.
     */
    String getVault();

    /**
     * @return the Enovia tenant, this tenant is the tenant the user is working on.
     */
    String getTenant();
}
