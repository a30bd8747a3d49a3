/*
 * Holds settings for a graph manager that puts either a standard id field or custom field names
 * into URIs. It also carries flags for tracing oids on delete, tracing the tenant and drawing the
 * consolidation box graph, plus a date-time format. Both constructors require a path-in-graph
 * config and throw IllegalArgumentException without one. The first constructor always selects
 * custom fields. The second takes a standard field and may turn off oid tracing.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.google.common.base.Preconditions;

public class ENOVIASBAConnectorCVGraphManagerConfig {

    /**
     * Both constructors assign every field, so these initial values never survive construction.
     */
    private IdFieldName standardFieldInURI = IdFieldName.ID;
    private String[] customFieldsInURI = new String[0];
    private boolean traceOidsForDelete = false;
    private boolean traceTenant = false;
    private boolean drawConsolidationBoxGraph = true;
    private String cloudViewDateTimeFormat;
    private final CvPathInGraphImplConfig pathConfig;

    /**
     * Primary constructor
     *
     * @param traceOidsForDelete boolean traceOidsForDelete
     * @param traceTenant boolean traceTenant
     */
    public ENOVIASBAConnectorCVGraphManagerConfig(
            final CvPathInGraphImplConfig pathConfig,
            final String[] customFieldsInURI,
            final boolean traceOidsForDelete,
            final boolean traceTenant,
            final boolean drawConsolidationBoxGraph,
            final String cloudViewDateTimeFormat) {
        Preconditions.checkArgument(pathConfig != null, "A Path in graph configuration must be provided");
        this.pathConfig = pathConfig;
        // Custom field names always force the CUSTOM marker, whatever fields are passed.
        this.standardFieldInURI = IdFieldName.CUSTOM;
        this.customFieldsInURI = customFieldsInURI;
        this.traceOidsForDelete = traceOidsForDelete;
        this.traceTenant = traceTenant;
        this.drawConsolidationBoxGraph = drawConsolidationBoxGraph;
        this.cloudViewDateTimeFormat = cloudViewDateTimeFormat;
    }

    /**
     * Primary constructor
     *
     * @param traceOidsForDelete boolean traceOidsForDelete
     * @param traceTenant boolean traceTenant
     */
    public ENOVIASBAConnectorCVGraphManagerConfig(
            final CvPathInGraphImplConfig pathConfig,
            final IdFieldName standardFieldInURI,
            final boolean traceOidsForDelete,
            final boolean traceTenant,
            final boolean drawConsolidationBoxGraph,
            final String cloudViewDateTimeFormat) {
        Preconditions.checkArgument(pathConfig != null, "A Path in graph configuration must be provided");
        this.pathConfig = pathConfig;
        this.standardFieldInURI = standardFieldInURI;
        // No custom names exist in this mode, so getCustomFieldsInURI returns null here rather
        // than an empty array.
        this.customFieldsInURI = null;
        // Oid tracing for delete stays on only for a non-null field other than ID. For example, ID
        // with true passed still gives false.
        this.traceOidsForDelete = standardFieldInURI == null || standardFieldInURI == IdFieldName.ID ?
                false :
                traceOidsForDelete;
        this.traceTenant = traceTenant;
        this.drawConsolidationBoxGraph = drawConsolidationBoxGraph;
        this.cloudViewDateTimeFormat = cloudViewDateTimeFormat;
    }

    public IdFieldName getStandardFieldInURI() {
        return standardFieldInURI;
    }

    public String[] getCustomFieldsInURI() {
        // Returns the stored array itself, so changes made by the caller are visible through this
        // config.
        return customFieldsInURI;
    }

    public boolean isCustomField() {
        // A null standard field counts as custom, even when it came from the second constructor
        // with no custom names.
        return standardFieldInURI == null || standardFieldInURI == IdFieldName.CUSTOM;
    }

    public IdFieldName getStandardIdFieldName() {
        // Maps a null standard field to CUSTOM, so this never returns null.
        if (isCustomField()) {
            return IdFieldName.CUSTOM;
        }
        return standardFieldInURI;
    }
    public boolean isTraceOidsForDelete() {
        return traceOidsForDelete;
    }
    public boolean isTraceTenant() {
        return traceTenant;
    }
    public boolean isDrawConsolidationBoxGraph() {
        return drawConsolidationBoxGraph;
    }

    public String getCloudViewDateTimeFormat() {
        return cloudViewDateTimeFormat;
    }
    public CvPathInGraphImplConfig getPathConfig() {
        return pathConfig;
    }
}
