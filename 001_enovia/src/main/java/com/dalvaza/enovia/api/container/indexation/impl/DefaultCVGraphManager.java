/*
 * Builds and parses the string URIs that name business objects, relationships, paths and access
 * lists in the index, and supplies the link names and id selectables that go with them. Each URI
 * is "eno:", then an optional "tenant:<tenant>:" prefix, then a type tag and an id. Whether the id
 * is the plain id or the physical id depends on two things: the id mode set by init, and whether
 * setContext has registered the PHYSICAL_ID feature for the server version. The instance is
 * stateful. Call init, then setContext, before building or parsing URIs. Until setContext runs,
 * plain ids are used, and parse only recognises URIs built under the same tenant settings.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CvPathInGraph;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManagerConfig.IdInUri;
import com.dalvaza.enovia.api.error.ConfigurationException;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Equality and hash cover the trace flag, id mode, vault, tenant and feature set. The
 * path-in-graph object is left out of both, so two managers built from different path configs can
 * still compare equal.
 */
public class DefaultCVGraphManager implements CVGraphManager<DefaultCVGraphManagerConfig> {
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(DefaultCVGraphManager.class);

    private static final String CLOUDVIEW_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Starts empty and is filled only by setContext. While it stays empty, isPhysicalIdSupported
	 * returns false, so plain ids are written even when the mode is physicalid.
	 */
	private final Set<EnoviaFeatures> supportedFeatures = EnumSet.noneOf(EnoviaFeatures.class);

    /**
     * This default matches the config class default, and init overwrites it with the configured
     * mode.
     */
    private IdInUri idInUri = IdInUri.physicalid;

    private String vault = null;
    private String tenant = null;
    /**
     * Stays false until init copies it from the config. While false, getTenantPrefix returns an
     * empty string, so the tenant never appears in object or path URIs.
     */
    private boolean traceTenant;

    /**
     * Stays null until init runs, so getCvPathInGraph returns null on a manager that has not been
     * initialised.
     */
    private CvPathInGraphImpl pathInGraph = null;


    public DefaultCVGraphManager() {
        if (logger.isVerboseEnabled()) {
            logger.verbose("New instance created");
        }
    }
    
    /**
     *
     * {@inheritDoc}
     */
    @Override
    public <T extends Type,I extends TypeQuery<T>> String getURI(final MatrixObject<T,I> obj) {
        // Business objects and relationships take their id from getIdInURI. A path always puts its
        // own id after the slash, and only the owner part switches between owner physical id and
        // owner id. For example, owner physical id P1 and path id 7 give eno:path:P1/7 when
        // physical ids are in effect and tracing is off.
        if (obj instanceof BusinessObject) {
            return getURI(ObjectType.BUSINESS_OBJECT,  getIdInURI(obj), null);
        } else if (obj instanceof Relationship) {
            return getURI(ObjectType.RELATIONSHIP,  getIdInURI(obj), null);
        } else if (obj instanceof Path) {
            if ((IdFieldName.ID != getStandardIdFieldName()
                    && (isPhysicalIdSupported()))) {
                return getURI(ObjectType.PATH,  obj.getId(), Path.class.cast(obj).getOwnerPhysicalId());
            } else {
                return getURI(ObjectType.PATH, obj.getId(), Path.class.cast(obj).getOwnerId());
            }
        }
        // Any other matrix object falls through to an "unknown:" URI that still carries its chosen
        // id.
        return getURI(null, getIdInURI(obj), null);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public <T extends Type,I extends TypeQuery<T>> Iterable<String> getCVTypes(final MatrixObject<T,I> obj) {
        // Delegates entirely to the indexed type query, keyed by the id of the object's own type.
        return obj.getIndexedObjectType().getCVTypeNames(obj.getObjectType().getId());
    }
    /**
     * Get the standard Id filed name.
     * Physical id when the URI is configured on physical ids, ID otherwise
     */
    @Override
    public IdFieldName getStandardIdFieldName() {
        // Reports ID only for the id mode. The physicalid mode reports PHYSICAL_ID even when the
        // server lacks the feature, so callers must not read this value as "physical ids are in
        // use".
        switch (idInUri) {
        case id:
            return IdFieldName.ID;
        case physicalid:
            return IdFieldName.PHYSICAL_ID;
        default:
            throw new IllegalStateException("Unsupported Id filed type "+ idInUri);
        }
    }

    @Override
    public <T extends Type,I extends TypeQuery<T>> Iterable<ItemLink> getFromLinks(final MatrixObject<T,I> obj) {
        // Only relationships produce links. Each from-side business object gives a bo: link,
        // followed by each from-side relationship as a co: link. Every link carries the same name
        // from getFromLinkName, which can be null. Any other object gets an empty immutable list.
        Builder<ItemLink> result = ImmutableList.<ItemLink> builder();
        if (obj instanceof Relationship) {
            Relationship rel = Relationship.class.cast(obj);
            for (String id : getFromIdsInURI(rel)) {
                result.add(ItemLink.to(getURI(ObjectType.BUSINESS_OBJECT, id, null),
                        getFromLinkName(rel.getIndexedObjectType())));
            }
            for (String id : getFromRelIdsInURI(rel)) {
                result.add(ItemLink.to(getURI(ObjectType.RELATIONSHIP, id, null),
                        getFromLinkName(rel.getIndexedObjectType())));
            }
        }
        return result.build();
    }
    /**
     * Helper method of getURI checking the Id field to use
     * Can be PHYSICAL_ID or ID
     *
     * @param obj
     */
    protected <T extends Type,Q extends TypeQuery<T>> String getIdInURI(final MatrixObject<T,Q> obj) {
        // Returns the physical id only when the mode is physicalid and the server reports
        // PHYSICAL_ID; otherwise it returns the plain id. The rel id helpers below apply the same
        // rule.
        if (idInUri != IdInUri.id && isPhysicalIdSupported()) {
            return obj.getPhysicalId();
        } else {
            return obj.getId();
        }
    }

    /**
     * Helper method of getURI checking the from field to use
     * Can be PHYSICAL_ID or ID of from end Business Objects
     *
     * @param rel
     */
    protected <T extends Type,Q extends TypeQuery<T>>
            Iterable<String> getFromIdsInURI(final Relationship rel) {
        // Applies the same id-mode rule, here to the business objects at the from end of the
        // relationship.
        if (idInUri != IdInUri.id && isPhysicalIdSupported()) {
            return rel.getFromPhysicalIds();
        } else {
            return rel.getFromIds();
        }
    }

    /**
     * Helper method of getURI checking the from field to use
     * Can be PHYSICAL_ID or ID of from end Relationship
     *
     * @param rel
     */
    protected <T extends Type,Q extends TypeQuery<T>> Iterable<String> getFromRelIdsInURI(final Relationship rel) {
        // Same rule, for relationships at the from end, which getFromLinks turns into co: links.
        if (idInUri != IdInUri.id && isPhysicalIdSupported()) {
            return rel.getFromRelPhysicalIds();
        } else {
            return rel.getFromRelIds();
        }
    }
    /**
     * Helper method of getURI checking the to field to use
     * Can be PHYSICAL_ID or ID of to side business objects
     *
     * @param rel
     */
    protected <T extends Type,Q extends TypeQuery<T>> Iterable<String> getToIdsInURI(final Relationship rel) {
        // Same rule, for the to-end business objects used by getToLinks.
        if (idInUri != IdInUri.id && isPhysicalIdSupported()) {
            return rel.getToPhysicalIds();
        } else {
            return rel.getToIds();
        }
    }

    /**
     * Helper method of getURI checking the to field to use
     * Can be PHYSICAL_ID or ID of to side Relationship
     *
     * @param rel
     */
    protected <T extends Type,Q extends TypeQuery<T>> Iterable<String> getToRelIdsInURI(final Relationship rel) {
        // Same rule, for the to-end relationships used by getToLinks.
        if (idInUri != IdInUri.id && isPhysicalIdSupported()) {
            return rel.getToRelPhysicalIds();
        } else {
            return rel.getToRelIds();
        }
    }

    @Override
    public <T extends Type,I extends TypeQuery<T>> Iterable<ItemLink> getToLinks(final MatrixObject<T,I> obj) {
        // Mirrors getFromLinks: to-side business objects come first, then to-side relationships,
        // all named by getToLinkName.
        Builder<ItemLink> result = ImmutableList.<ItemLink> builder();
        if (obj instanceof Relationship) {
            Relationship rel = Relationship.class.cast(obj);
            for (String id : getToIdsInURI(rel)) {
                result.add(ItemLink.to(getURI(ObjectType.BUSINESS_OBJECT, id, null),
                        getToLinkName(rel.getIndexedObjectType())));
            }
            for (String id : getToRelIdsInURI(rel)) {
                result.add(ItemLink.to(getURI(ObjectType.RELATIONSHIP, id, null),
                        getToLinkName(rel.getIndexedObjectType())));
            }
        }
        return result.build();
    }

    /**
     * Default URI format
     * For Business Objects  :  eno:<tenant> bo:<obj_id/physicalid>
     * For Relationship      : eno:<tenant> co:<rel_id/physicalid>
     * For Path              : eno:<tenant> path:<owner_id>/<path_id>
     * Others                : eno:<tenant> unknown:<id>
     *
     * Also will take into account overriden tenant_prefix
     *
     * @param type type of object
     * @param id   id/physicalid of object
     * @param ownerId id of the path owner, used for paths only
     * @return uri string
     */
    protected String getURI(final ObjectType type, final String id, final String ownerId) {
        // Parts are appended in a fixed order: scheme, tenant prefix, type tag, then id. For
        // example, with tracing on, tenant T1 and relationship id 42 this gives
        // eno:tenant:T1:co:42.
        StringBuilder builder = new StringBuilder("eno:").append(getTenantPrefix());
        if (type != null) {
            switch (type) {
                case BUSINESS_OBJECT:
                    builder.append("bo:");
                    break;
                case RELATIONSHIP:
                    builder.append("co:");
                    break;
                case PATH:
                    // The owner is appended as-is, so a null owner becomes the text "null" in the
                    // URI. The id, if any, follows the slash.
                    builder.append("path:").append(ownerId).append('/');
                    break;
                default:
                    builder.append("unknown:");
                    break;
              }
        } else {
            builder.append("unknown:");
        }
        // A null or empty id leaves the URI ending at the type tag, as in eno:bo:, or at the slash
        // for paths.
        if (!Strings.isNullOrEmpty(id)) {
            builder.append(id);
        }
        return builder.toString();
    }

    private String getTenantPrefix() {
        // Both conditions must hold: tracing enabled and a non-empty tenant given to setContext.
        // For tenant T1 the prefix is tenant:T1:.
        if (!traceTenant) {
            return "";
        }
        if (StringUtils.isEmpty(tenant)) {
            return "";
        }
        return new StringBuilder("tenant:").append(tenant).append(":").toString();
    }

    /**
     * Condition when aggregation is configured on an Id field
     * If ID is not used and Physical Id is supported then Physical Id is used.
     * else ID is used.
     * @return true when aggregation can be applied on physical ids, false on business ids
     */
    private boolean isPhysicalIdSupported() {
        // The id mode wins over server features: with mode id, physical ids are never used.
        if (idInUri == DefaultCVGraphManagerConfig.IdInUri.id) {
            return false;
        }
        return supportedFeatures.contains(EnoviaFeatures.PHYSICAL_ID);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public <T extends Type,I extends TypeQuery<T>> String getFromLinkName(I indexedObjectType) {
        // Only relationship type queries with at least one CV type name get a name, built from the
        // first name with no separator. For example, a first name X gives from:eno:coX. A null
        // first name or any other query gives null.
        if (indexedObjectType instanceof RelationshipTypeQuery) {
            if (indexedObjectType.getAllCVTypeNames() == null
                    || Iterables.isEmpty(indexedObjectType.getAllCVTypeNames())) {
                return null;
            }
            String cvType = Iterables.getFirst(indexedObjectType.getAllCVTypeNames(), null);
            if (cvType != null) {
                return new StringBuilder("from:eno:co").append(cvType).toString();
            }
        }
        return null;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public <T extends Type,I extends TypeQuery<T>> String getToLinkName(I indexedObjectType) {
        // Same rules as getFromLinkName, with the prefix to:eno:co.
        if (indexedObjectType instanceof RelationshipTypeQuery) {
            if (indexedObjectType.getAllCVTypeNames() == null
                    || Iterables.isEmpty(indexedObjectType.getAllCVTypeNames())) {
                return null;
            }
            String cvType = Iterables.getFirst(indexedObjectType.getAllCVTypeNames(),null);
            if (cvType != null) {
                return new StringBuilder("to:eno:co").append(cvType).toString();
            }
        }
        return null;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public <T extends Type> String generateCVType(final T type, final boolean queryDataModel) {
        // Starts from the type's CV type name. When the data model is being queried, that name is
        // converted through the DATA_MODEL selectable type.
        String cvType = type.getCVTypeName();
        if (queryDataModel) {
            cvType = SelectableType.DATA_MODEL.toDataModelMetaDefName(cvType);
        }
        return cvType;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public <T extends Type,I extends TypeQuery<T>> List<String> getExtendedCVTypes(final MatrixObject<T, I> obj) {
        // No extended types are produced; every object gets an empty immutable list.
        return Collections.emptyList();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getAggregatedMetaName(final String fieldName) {
        // Three cases. A null or empty field gives conso_agg_id. The form attribute[Weight] gives
        // conso_agg_Weight. A plain name such as owner gives conso_agg_owner.
        if (StringUtils.isEmpty(fieldName)) {
            return "conso_agg_id";
        } else if (StringUtils.startsWith(fieldName, "attribute[")) {
            return "conso_agg_"+ StringUtils.removeEnd( StringUtils.removeStart(fieldName, "attribute["), "]");
        }
        return "conso_agg_"+ fieldName;
    }

    @Override
    public boolean checkConfig() throws ConfigurationException {
      // No configuration check is done, so this never throws.
      return true;
    }


    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void init(DefaultCVGraphManagerConfig config) {
        // Replaces the trace flag, id mode and path config, but leaves vault, tenant and features
        // as they were. The config is dereferenced in the log call first, so a null config fails
        // here.
        logger.debug("Initializing default cv graphmanager with id '{}'", config.getIdInUri());
        traceTenant = config.isTraceTenant();
        idInUri = config.getIdInUri();
        pathInGraph = new CvPathInGraphImpl(config.getPathConfig());
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setContext(final EnoviaServerVersion version, final String appKey, final String vault, final String tenant) {
        if (logger.isVerboseEnabled()) {
            logger.verbose("Setting context version='{}', vault='{}', tenant='{}'", version, vault, tenant);
        }
        this.vault = vault;
        this.tenant = tenant;

        // Features are only added and nothing here clears them, so repeated calls with several
        // versions leave the union of their features.
        supportedFeatures.addAll(EnoviaVersions.getFeaturesOnVersion(version));
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public <T extends Type> Iterable<Selectable> getCustomSelectables(final T type) {
        // Adds one basic string selectable for the active id field, physicalid or id. Relationship
        // types also get from.<field> and to.<field>, for example from.physicalid and
        // to.physicalid.
        Builder<Selectable> res = ImmutableList.<Selectable> builder();
        final String idFieldName;
        if (isPhysicalIdSupported()) {
            idFieldName = "physicalid";
        } else {
            idFieldName = "id";
        }

        res.add(new BasicSelectableImpl(idFieldName, SelectableType.BASIC, DataType.STRING, DataType.STRING, type,
                false, Collections.<MetaDefinition> emptyList(), null, null, false, Collections.emptyList()));

        if (type.getObjectType() == ObjectType.RELATIONSHIP) {
            res.add(new BasicSelectableImpl("from." + idFieldName, SelectableType.BASIC, DataType.STRING,
                    DataType.STRING, type, false, Collections.<MetaDefinition> emptyList(), null, null, false,
                    Collections.emptyList()));

            res.add(new BasicSelectableImpl("to." + idFieldName, SelectableType.BASIC, DataType.STRING,
                    DataType.STRING, type, false, Collections.<MetaDefinition> emptyList(), null, null, false,
                    Collections.emptyList()));

        }
        return res.build();
    }

    /**
     * The default config means physicalid mode with tenant tracing off, and physical ids still
     * need setContext to report the feature.
     */
    public static DefaultCVGraphManager defaultAvailableConfig() {
        DefaultCVGraphManager mgr = new DefaultCVGraphManager();
        mgr.init(new DefaultCVGraphManagerConfig());
        return mgr;
    }

    /**
     * Forces plain ids in URIs with tenant tracing off, whatever features the server reports.
     */
    public static DefaultCVGraphManager withIdInURI() {
        DefaultCVGraphManagerConfig config = new DefaultCVGraphManagerConfig(
                new CvPathInGraphImplConfig(),
                null,
                false,
                IdInUri.id
        );
        DefaultCVGraphManager mgr = new DefaultCVGraphManager();
        mgr.init(config);
        return mgr;
    }

    @Override
    public ObjectIdentifiers parse(final String uri) {
        // Prefixes are rebuilt from the current tenant settings. A URI built under a different
        // tenant or tracing choice therefore matches none of them, and parse returns null.
        final String boPrefix = "eno:" + getTenantPrefix() + "bo:";
        if (uri.startsWith(boPrefix)){
            // The search starts after the prefix, so any slash found gives a positive position.
            // For example, eno:bo:A1/x parses to id A1.
            int pos = uri.indexOf('/', boPrefix.length());
            // The id may be followed by a '/' suffix, which is ignored
            final String id;
            if (pos > 0) {
                id = uri.substring(boPrefix.length(), pos);
            } else {
                id = uri.substring(boPrefix.length());
            }
            // Uses the same rule as URI building: the id is read back as a physical id only when
            // the mode is physicalid and the feature is present.
            if (idInUri != IdInUri.physicalid || !isPhysicalIdSupported()) {
                return ObjectIdentifiers.businessObjectFromId(id);
            } else {
                return ObjectIdentifiers.businessObjectFromPhysicalId(id);
            }
        }
        final String coPrefix = "eno:" + getTenantPrefix() + "co:";
        if (uri.startsWith(coPrefix)) {
            // Unlike bo:, the whole remainder becomes the id, including any slash.
            final String id = uri.substring(coPrefix.length());
            if (idInUri != IdInUri.physicalid || !isPhysicalIdSupported()) {
                return ObjectIdentifiers.relationshipFromId(id);
            } else {
                return ObjectIdentifiers.relationshipFromPhysicalId(id);
            }
        }
        final String pathPrefix = "eno:" + getTenantPrefix() + "path:";
        if (uri.startsWith(pathPrefix)) {
            // The owner part is dropped: the id is whatever follows the first slash after path:.
            // For example, eno:path:P1/7 gives 7, and eno:path:P1/ gives an empty id. With no
            // slash, the whole remainder is used.
            int pathIdPos = uri.indexOf('/', pathPrefix.length());
            final String pathId = uri.substring(pathIdPos < 0 ? pathPrefix.length() : pathIdPos + 1);
            return ObjectIdentifiers.pathFromId(pathId);
        }
        // Anything else, including eno:acl: URIs, gives null.
        return null;
    }

    @Override
    public <T extends Type,I extends TypeQuery<T>> String getURI4Delete(final ObjectType objectType, final String object) {
        // For paths, the single value is used as the owner and the id is left null, so the URI
        // ends with a slash, as in eno:path:P1/.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(object), "No identifiers provided for uri build");
        if (ObjectType.PATH ==  objectType) {
            return getURI(objectType, null, object);
        }
        return getURI(objectType, object, null);
    }

    @Override
    public <T extends Type,I extends TypeQuery<T>> String getURI4Delete(
            ObjectType objectType,
            List<String> objectIds) {
        Preconditions.checkArgument(objectIds != null && !objectIds.isEmpty(), "No identifiers provided for uri build");
        // Only the first id in the list is used to build the URI.
        return getURI(objectType, objectIds.get(0), null);
    }

    @Override
    public <T extends Type,I extends TypeQuery<T>> Iterable<String> getScalarURIs4Delete(
            final ObjectType objectType,
            final Collection<String> scalarOIDsToDelete) {
        // Iterables.transform returns a lazy view. Each URI is built when iterated, from the
        // manager's state at that moment, and a null or empty oid fails the precondition only
        // then.
        return Iterables.transform(scalarOIDsToDelete, new Function<String, String>(){
            @Override
            public String apply(String oidToDelete) {
                return getURI4Delete(objectType, oidToDelete);
            }
        });
    }

    /**
     * {@inheritDoc}
     * Default implementation
     */
    @Override
    public String getACLURI(AccessList acl) {

        if (acl == null) {
            return null;
        }
        // The format is eno:acl:<name>:<tenant>::<mxpass>. A null tenant becomes empty, and the
        // tenant is written whatever the trace flag says. For example, name A, no tenant and pass
        // p give eno:acl:A:::p.
        return new StringBuilder("eno:acl:")
                .append(acl.getName()).append(":")
                .append(Strings.nullToEmpty(tenant)).append(":")
                .append(":")
                .append(acl.getMxPass()).toString();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getTenant() {
        if (logger.isVerboseEnabled()) {
            logger.verbose("Getting tenant='{}'", tenant);
        }
        return tenant;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getVault() {
        if (logger.isVerboseEnabled()) {
            logger.verbose("Getting vault='{}'", vault);
        }
        return vault;
    }

    /**
    *
    * {@inheritDoc}
    */
   @Override
   public String getCloudViewDateTimeFormat() {
       // A date-time pattern with 24-hour clock and no zone, in the form used by SimpleDateFormat.
       return CLOUDVIEW_DATE_FORMAT;
   }

    @Override
    public int hashCode() {
        // XORs the hashes of the same fields that equals compares, so equal managers produce equal
        // hashes.
        return Boolean.hashCode(traceTenant)
                ^ Objects.hashCode(idInUri, vault, tenant)
                ^ HashUtils.hashCode(supportedFeatures);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DefaultCVGraphManager)) {
            return false;
        }
        final DefaultCVGraphManager mgr = DefaultCVGraphManager.class.cast(obj);
        // An empty symmetric difference means both feature sets hold exactly the same features.
        return traceTenant == mgr.traceTenant
                && Objects.equal(idInUri, mgr.idInUri)
                && Objects.equal(vault, mgr.vault)
                && Objects.equal(tenant, mgr.tenant)
                && Sets.symmetricDifference(supportedFeatures, mgr.supportedFeatures).isEmpty();
    }

    @Override
    public CvPathInGraph getCvPathInGraph() {
        return pathInGraph;
    }

    @Override
    public String getAllPathsPrefix() {
        // Uses the same prefix that parse checks for paths, so it follows the current trace flag
        // and tenant.
        return "eno:" + getTenantPrefix() + "path:";
    }
}
