/*
 * Presents a DataModel that forwards calls to a model built from the server's admin types and
 * rebuilt lazily. Most accessors first call manageCache, which asks needRefresh and, when a
 * rebuild is due, builds a new AdminTypesCache and a DataModelBuilder model. manageCache then
 * publishes the model and the refresh time through volatile fields. The constructor loads the
 * first model, so a failure to load it surfaces as an IllegalStateException during construction.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.datamodel.DataModelBuilder;
import com.dalvaza.enovia.api.client.datamodel.PageHolder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.Dimension;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.enovia.api.container.helper.ODTHelper;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.commons.config.CacheTTLConfig;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Cache for the datamodel, refreshed when its TTL has expired (or always in ODT mode).
 * Refreshes are serialized through a static lock so only one datamodel is loaded at a time.
 */
public final class DataModelCache implements DataModel {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractClient.class);

    private static final Object LOCK = new Object();

    private final EnoviaServerVersion enoviaServerVersion;
    private final AbstractEnoviaConnectionFactory metaDataConnectionFactory;
    private final String tenant;
    private final CacheTTLConfig cacheTTLConfig;
    /**
     * Set only after a model is built successfully; it stays null until then, and the TTL check
     * compares against it to decide on the next refresh.
     */
    private volatile DateTimeWrapper lastRefreshDateTime = null;
    /**
     * Volatile, so a model published by one thread under the lock is seen by readers that skip the
     * lock.
     */
    private volatile DataModel cachedDataModel = null;
    /**
     * Passed to each DataModelBuilder and exposed through startTime().
     */
    private final long startTime;


    public DataModelCache(final AbstractEnoviaConnectionFactory metaDataConnectionFactory, final String tenant, final EnoviaServerVersion enoviaServerVersion, final CacheTTLConfig cacheTTLConfig, final long startTime) {
        this.metaDataConnectionFactory = metaDataConnectionFactory;
        this.enoviaServerVersion = enoviaServerVersion;
        this.tenant = tenant;
        this.cacheTTLConfig = cacheTTLConfig;
        this.startTime = startTime;
        // Loading here means accessors normally find a model already in place; a load failure
        // makes the constructor throw.
        manageCache();
    }

    @Override
    public Map<String, Attribute> getAttributes() {
        manageCache();
        return this.cachedDataModel.getAttributes();
    }

    @Override
    public Map<String, Dimension> getDimensions() {
        manageCache();
        return this.cachedDataModel.getDimensions();
    }

    @Override
    public Collection<BusinessObjectType> getTypes() {
        manageCache();
        return this.cachedDataModel.getTypes();
    }

    @Override
    public BusinessObjectType getTypeById(final String id) {
        manageCache();
        return this.cachedDataModel.getTypeById(id);
    }

    @Override
    public RelationshipType getRelationshipById(final String id) {
        manageCache();
        return this.cachedDataModel.getRelationshipById(id);
    }

    @Override
    public PathType getPathTypeById(final String s) {
        manageCache();
        return this.cachedDataModel.getPathTypeById(s);
    }

    @Override
    public Collection<RelationshipType> getRelationships() {
        manageCache();
        return this.cachedDataModel.getRelationships();
    }

    @Override
    public Collection<InterfaceType> getInterfaces() {
        manageCache();
        return this.cachedDataModel.getInterfaces();
    }

    @Override
    public boolean isAllowedInterface(final InterfaceType interfaceType) {
        return this.cachedDataModel.isAllowedInterface(interfaceType);
    }

    @Override
    public InterfaceType getInterfaceTypeById(final String id) {
        manageCache();
        return this.cachedDataModel.getInterfaceTypeById(id);
    }

    @Override
    public Collection<PathType> getPathTypes() {
        manageCache();
        return this.cachedDataModel.getPathTypes();
    }

    @Override
    public Collection<LinkType> getLinkTypes() {
        manageCache();
        return this.cachedDataModel.getLinkTypes();
    }

    @Override
    public <T extends Type, V extends Visitor> V visitRoots(final Class<T> valueClass, final V visitor) {
        manageCache();
        this.cachedDataModel.visitRoots(valueClass, visitor);
        // The caller's own visitor is returned, after the cached model has visited its roots with
        // it.
        return visitor;
    }

    @Override
    public ENOVIADateTimeFactory getENOVIADateTimeParser() {
        manageCache();
        return this.cachedDataModel.getENOVIADateTimeParser();
    }

    private boolean needRefresh() {
        // In an ODT context each check reports a refresh, so each manageCache call rebuilds the
        // model from the server.
        if (ODTHelper.getInstance().isODTContext()) {
            if (logger.isVerboseEnabled()) {
                logger.verboseTenant(tenant,
                        "\n*******************\n****    ODT    ****\n*******************\n");
                logger.verboseTenant(tenant, "DataModel cache is in ODT MODE");
            }
            return true;
        }

        // Outside ODT, a refresh is due when nothing is loaded yet or when the TTL, counted from
        // the last successful refresh, has run out.
        return null == this.cachedDataModel || this.cacheTTLConfig.hasExpired(this.lastRefreshDateTime);
    }

    private void manageCache() {
        // Outside ODT, the check runs once without the lock for the common fresh case and again
        // inside it, so threads that waited while another refreshed do not rebuild the same model.
        if (!needRefresh()) return;
        synchronized (LOCK) {
            if (!needRefresh()) return;
            logger.infoTenant(tenant, "Datamodel cache should be refreshed (lastRefresh='{}', TTL={} {})",
                    this.lastRefreshDateTime, this.cacheTTLConfig.getTTL(), this.cacheTTLConfig.getTimeUnit());
            try {
                // Each refresh builds a new AdminTypesCache and takes from it the date-time format
                // and the data model holder used to build the model.
                final AdminTypesCache adminTypes = new AdminTypesCache(this.metaDataConnectionFactory,this.tenant, this.enoviaServerVersion, this.cacheTTLConfig);
                this.cachedDataModel = new DataModelBuilder(this.enoviaServerVersion,adminTypes.getENOVIADateTimeFactory().getEnoviaDateTimeFormat(),adminTypes.getDataModelHolder(), "DataModelCache", this.startTime).getDataModel();
                // The time is stamped after the model is assigned, so a failed build changes
                // neither field and the next call tries again.
                this.lastRefreshDateTime = DateTimeWrapper.now();
            } catch (Exception e) {
                logger.errorTenant(tenant, "Failed to load datamodel from cache", e, new Object[0]);
                // Wrapped in an unchecked exception because the DataModel accessors that call
                // manageCache declare no checked exceptions.
                throw new IllegalStateException("Failed to load datamodel from cache", e);
            }
        }
    }

    @Override
    public ENOVIADateTime getLastModified() {
        return this.cachedDataModel.getLastModified();
    }

    @Override
    public <T extends Type> Map<Attribute, String> getCustomSelectsForType(T type) {
        manageCache();
        return cachedDataModel.getCustomSelectsForType(type);
    }

    public long startTime() {
        return startTime;
    }

    @Override
    public Collection<PageHolder> getPageHolder(){
        return cachedDataModel.getPageHolder();
    }

}
