package com.dalvaza.enovia.api.container.indexation.impl;

import com.google.common.base.Preconditions;

/**
 * Settings read by DefaultCVGraphManager.init. Defaults: a fresh path config, physical ids in
 * URIs, no tenant tracing and no suffix.
 */
public class DefaultCVGraphManagerConfig {
    public enum IdInUri { id,physicalid }

    private final CvPathInGraphImplConfig pathConfig;
    private String suffix;
    private boolean traceTenant;
    private IdInUri idInUri = IdInUri.physicalid;

    /**
     * Default constructor, create default CV graph manager configuration
     */
    public DefaultCVGraphManagerConfig() {
        pathConfig = new CvPathInGraphImplConfig();
    }
    /**
     * Constructor, create a new CV graph manager configuration
     * @param pathConfig - CV graph manager path in graph configuration
     * @param suffix
     * @param traceTenant - Use tenant in URI if supported
     * @param idInUri - Use ID or PHYSICALID in URI if supported
     */
    public DefaultCVGraphManagerConfig(
            final CvPathInGraphImplConfig pathConfig,
            final String suffix,
            final boolean traceTenant,
            final IdInUri idInUri) {
        // Only the path configuration is checked. A null idInUri is accepted, and the manager
        // rejects it later when the standard id field is asked for.
        Preconditions.checkArgument(pathConfig != null, "CV graph manager's path configuration cannot be null");

        this.pathConfig = pathConfig;
        this.suffix = suffix;
        this.traceTenant = traceTenant;
        this.idInUri = idInUri;
    }

    /**
     * @return Use tenant in URI if supported
     */
    public boolean isTraceTenant() {
        return traceTenant;
    }
    /**
     * @param traceTenant - Use tenant in URI if supported
     */
    public void setTraceTenant(boolean traceTenant) {
        this.traceTenant = traceTenant;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * @return Use ID or PHYSICALID in URI if supported
     */
    public IdInUri getIdInUri() {
        return idInUri;
    }
    /**
     * @param idInUri - Use ID or PHYSICALID in URI if supported
     */
    public void setIdInUri(IdInUri idInUri) {
        this.idInUri = idInUri;
    }
    /**
     * @return CV graph manager path in graph configuration
     */
    public CvPathInGraphImplConfig getPathConfig() {
        return pathConfig;
    }
}
