/*
 * Holds the settings used to reach and log in to the REST API: one or more base URLs, login,
 * optional role, password, vault, tenant and two flags. Values are set only through the
 * constructors and are read back through getters. The URL list is handed out as an immutable copy,
 * so callers cannot change the stored list. Constructors that take no role leave it null.
 */
package com.dalvaza.enovia.api.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Class used to manage the urls, tenant, login and password used to authenticate a user in order to access the ENOVIA REST API.
 */
public class ClientConfig {

    /**
     * Created at declaration so it is never null, even after the no-argument constructor or a null
     * URL argument; getRestAPIURLs then returns an empty list.
     */
    private List<String> restAPIURLs = Lists.newArrayList();

    private String login;
    private String role;
    private String password;

    private String vault;
    private String tenant;

    private boolean readOnly;

    private boolean checkEnv;

    public ClientConfig() {
    }

    public ClientConfig(String restAPIURL, String login, String password, String vault, String tenant, boolean readOnly, boolean checkEnv) {
        // Delegates to the full constructor with a null role.
        this(restAPIURL, login, null, password, vault, tenant, readOnly, checkEnv);
    }

    public ClientConfig(String restAPIURL, String login, String role, String password, String vault, String tenant, boolean readOnly, boolean checkEnv) {
        // A null URL leaves the list empty instead of storing a null entry.
        if (restAPIURL != null) {
            restAPIURLs.add(restAPIURL);
        }
        this.login = login;
        this.role = role;
        this.password = password;
        this.vault = vault;
        this.tenant = tenant;
        this.readOnly = readOnly;
        this.checkEnv = checkEnv;
    }

    public ClientConfig(Iterable<String> restAPIURL, String login, String password, String vault, String tenant, boolean readOnly, boolean checkEnv) {
        if (restAPIURL != null) {
            // Appends the URLs in iteration order, keeping any duplicates.
            Iterables.addAll(this.restAPIURLs, restAPIURL);
        }
        this.login = login;
        this.role = null;
        this.password = password;
        this.vault = vault;
        this.tenant = tenant;
        this.readOnly = readOnly;
        this.checkEnv = checkEnv;
    }

    public ClientConfig(Iterable<String> restAPIURL, String login, String role, String password, String vault, String tenant, boolean readOnly, boolean checkEnv) {
        if (restAPIURL != null) {
            Iterables.addAll(this.restAPIURLs, restAPIURL);
        }
        this.login = login;
        this.role = role;
        this.password = password;
        this.vault = vault;
        this.tenant = tenant;
        this.readOnly = readOnly;
        this.checkEnv = checkEnv;
    }

    public Iterable<String> getRestAPIURLs() {
        // Builds a fresh copy on every call, so later changes to the internal list do not show
        // through an earlier result.
        return ImmutableList.copyOf(restAPIURLs);
    }

    public String getLogin() {
        return login;
    }

    public String getRole() {
        return role;
    }

    public String getPassword() {
        return password;
    }

    public String getVault() {
        return vault;
    }

    public String getTenant() {
        return tenant;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isCheckEnv() {
        return checkEnv;
    }

}
