/*
 * Builds the string URIs under which ENOVIA business objects, relationships and paths are indexed,
 * parses them back into identifiers, and derives the matching relationship links, selectables and
 * delete URIs. Setup takes two calls in order: init reads the URI id field, the custom fields and
 * the flags, then setContext sets server version, vault and tenant and, when tracing is on, opens
 * the key-value store. setContext reads the tracing flag that init sets, so calling them the other
 * way round leaves the store unopened. When tracing is on, getURI stores each object's URI parts
 * under its oid, and the delete methods later rejoin those stored parts into the same URI. Every
 * URI may start with "TENANT/<tenant>/" before BUS/, REL/ or PATH/, and parse and getIdInURI strip
 * that prefix again.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CvPathInGraph;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.error.ConfigurationException;
import com.dalvaza.enovia.commons.storage.KeyValueStoreFactory;
import com.dalvaza.enovia.commons.storage.KeyValuesStore;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances are mutable and stay unconfigured after construction; the two static factories below
 * call init but leave setContext to the caller.
 */
public class ENOVIASBAConnectorCVGraphManager implements CVGraphManager<ENOVIASBAConnectorCVGraphManagerConfig> {

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ENOVIASBAConnectorCVGraphManager.class);

  // path management from and to any items
  private CvPathInGraphImpl pathInGraph;

  /**
   * Default date-time pattern handed out by getCloudViewDateTimeFormat; init replaces it only when
   * the config supplies a non-null pattern.
   */
  private String cloudViewDateTimeFormat = "M/d/yyyy h:mm:ss a";

  /**
   * Check if a feature is supported
   *
   * @param feature feature to check support
   * @return true if feature is supported, false otherwise
   */
  private boolean isSupported(final EnoviaFeatures feature) {
    // Looks up the features of the version set by setContext, so every caller of this check
    // (getURI, checkConfig) depends on setContext having run first.
    return EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(feature);
  }

  /**
   * Builds the index URI of one object and, as a side effect, records its URI parts for later
   * deletion when tracing is enabled; custom-field mode wins whenever stdFieldName is null or
   * CUSTOM.
   */
  @Override
  public <T extends Type, I extends TypeQuery<T>> String getURI(MatrixObject<T, I> matrixObject) {
    if (isCustomFields()) {
      // init replaces a missing custom field array with an empty list, so in custom mode this
      // fails with IllegalStateException whenever no custom fields were configured.
      Preconditions.checkState(customFields != null && !customFields.isEmpty(), "Custom fields are not defined");
      List<String> customURIElements = Lists.newArrayListWithCapacity(customFields.size());

      // Maps each configured field to the object's value and drops null or empty results, e.g.
      // fields ["attribute[Code]", "name"] with Code="X1" and no name give ["X1"] and the id "X1".
      Iterables.addAll(customURIElements,
          Iterables.filter(
              Iterables.transform(
                  customFields,
                  new Function<String, String>() {
                    @Override
                    public String apply(String field) {
                      String customField;
                      // "attribute[Code]" becomes "Code", because the object keys attribute values
                      // by their bare name.
                      if (StringUtils.startsWith(field, "attribute[")) {
                        customField = StringUtils.removeEnd(
                            StringUtils.removeStart(field, "attribute["),
                            "]");
                      } else {
                        customField = field;
                      }
                      // An absent key yields null, which the filter below then drops, so missing
                      // fields shorten the URI instead of leaving an empty segment.
                      return matrixObject.containsKey(customField) ? matrixObject.getFirstValue(customField).get() : null;
                    }
                  }
              ),
              new Predicate<String>() {
                @Override
                public boolean apply(String o) {
                  return StringUtils.isNotEmpty(o);
                }
              }
          )
      );

      // The stored elements are exactly the values joined here, so getURI4DeleteInternal can join
      // them again with '/' and reproduce this URI.
      traceOidForDelete(matrixObject, customURIElements.toArray(new String[0]));

      // Custom URIs never carry an owner, so the object type alone chooses the BUS/ or REL/
      // prefix.
      return getURI(matrixObject.getObjectType().getObjectType(), Joiner.on('/').join(customURIElements), null);
    }

    // Null and CUSTOM both returned above, so only the standard id fields reach this switch.
    switch (stdFieldName) {
      case ID:
        // The trace key is always getId(), whatever field the URI uses, because the delete side
        // looks entries up by oid.
        traceOidForDelete(matrixObject, matrixObject.getId());
        if (matrixObject instanceof Path) {
          return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getId(),Path.class.cast(matrixObject).getOwnerId());
        }
        // The id is also passed as owner, but getURI reads the owner only for PATH, so for
        // business objects and relationships it has no effect.
        return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getId(),matrixObject.getId());
      case PHYSICAL_ID:
        // Fails with IllegalStateException before anything is traced when the server version set
        // by setContext lacks physical ids.
        Preconditions.checkState(isSupported(EnoviaFeatures.PHYSICAL_ID),"You have configured URIs based on 'PhysicalId' but this feature is not supported by your version '" + enoviaServerVersion + "'");
        traceOidForDelete(matrixObject, matrixObject.getPhysicalId());
        // Paths keep getId() as their own segment and take the owner's physical id as the first
        // segment, giving "PATH/<owner physicalid>/<path id>".
        if (matrixObject instanceof Path) {
          return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getId(),Path.class.cast(matrixObject).getOwnerPhysicalId());
        }
        return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getPhysicalId(),null);
      case LOGICAL_ID:
        Preconditions.checkState(isSupported(EnoviaFeatures.LOGICAL_ID),"You have configured URIs based on 'LogicalId' but this feature is not supported by your version '" + enoviaServerVersion + "'");
        traceOidForDelete(matrixObject, matrixObject.getLogicalId());
        if (matrixObject instanceof Path) {
          // Unlike the physical-id case, the owner segment here comes from the path's own
          // getLogicalId(), not from an owner accessor.
          return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getId(),Path.class.cast(matrixObject).getLogicalId());
        }
        return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getLogicalId(),null);
      case MAJOR_ID:
        Preconditions.checkState(isSupported(EnoviaFeatures.MAJOR_ID),"You have configured URIs based on 'MajorId' but this feature is not supported by your version '" + enoviaServerVersion + "'");
        traceOidForDelete(matrixObject, matrixObject.getMajoridId());
        if (matrixObject instanceof Path) {
          return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getId(),Path.class.cast(matrixObject).getMajoridId());
        }
        return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getMajoridId(),null);
      case TNR:
        // Example: type "Part", name "P-1", revision "A" gives "Part/P-1/A", which getURI encodes
        // as "BUS/Part%2FP-1%2FA"; Guava Optional.get throws IllegalStateException if name or
        // revision is missing.
        String tnr = matrixObject.getObjectType().getName() + '/' +
            matrixObject.getFirstValue("name").get() + '/' +
            matrixObject.getFirstValue("revision").get();
        // The three parts are traced separately, so the delete side sees three identifiers and
        // takes its TNR branch.
        traceOidForDelete(matrixObject, matrixObject.getObjectType().getName(), matrixObject.getFirstValue("name").get(), matrixObject.getFirstValue("revision").get());

        if (matrixObject instanceof Path) {
          return getURI(matrixObject.getObjectType().getObjectType(),matrixObject.getId(),tnr);
        }
        return getURI(matrixObject.getObjectType().getObjectType(),tnr,null);
      default:
        // Reached only by standard enum values not handled above, since null and CUSTOM are
        // handled by the custom-field branch.
        throw new IllegalArgumentException("Id field '" + stdFieldName + "' is not supported");
    }
  }

  /**
   * Stores the URI elements under the object's id; does nothing unless tracing is on and
   * setContext has opened the store.
   */
  private <T extends Type, I extends TypeQuery<T>> void traceOidForDelete(MatrixObject<T, I> matrixObjects, String... uriElements) {
    if (traceOidsForDelete && keyValuesStore != null) {
      try {
        keyValuesStore.store(matrixObjects.getId(), Arrays.asList(uriElements));
      } catch (Exception e) {
        // A store failure is logged and rethrown, so the object's URI is not produced without its
        // delete trace.
        logger.error("An error has occured while storing uri elements for object with physicalId '{}'", e, matrixObjects.getPhysicalId());
        throw new IllegalStateException("An error has occured while storing uri elements for object with physicalId '" + matrixObjects.getPhysicalId() + '\'', e);
      }
    }
  }

  /**
   * Custom mode covers both an unset field name and the explicit CUSTOM value; the other methods
   * test this the same way.
   */
  private boolean isCustomFields() {
    return stdFieldName == null || stdFieldName == IdFieldName.CUSTOM;
  }

  /**
   * The owner identifier is read only for PATH; BUS and REL use only the id.
   */
  protected String getURI(ObjectType type, String id, String ownerIdentifier) {
    // The prefixes are rebuilt on each call because setContext can change the tenant after init.
    String BUS = getTenantPrefix() + "BUS/",
        REL = getTenantPrefix() + "REL/",
        PATH = getTenantPrefix() + "PATH/";

    switch (type) {
      case BUSINESS_OBJECT:
        try {
          // URLEncoder turns '/' into %2F and spaces into '+', so a joined id such as "a/b c"
          // stays one segment: "BUS/a%2Fb+c".
          return BUS + URLEncoder.encode(id,"UTF-8");
        } catch (UnsupportedEncodingException e) {
          // Cannot happen
          logger.warn("Cannot encode URI '{}'", e, id);
          return BUS + id;
        }
      case RELATIONSHIP:
        try {
          return REL + URLEncoder.encode(id,"UTF-8");
        } catch (UnsupportedEncodingException e) {
          // Cannot happen
          logger.warn("Cannot encode URI '{}'", e, id);
          return REL + id;
        }
      case PATH:
        try {
          StringBuilder retUri = new StringBuilder();
          // The owner always comes first, then "/<id>" only when the id is non-empty, e.g. owner
          // "o1" and id "p 2" give "PATH/o1/p+2", and owner "o1" with null id gives "PATH/o1".
          retUri.append(PATH).append(URLEncoder.encode(ownerIdentifier,"UTF-8"));
          if (!Strings.isNullOrEmpty(id)){
            retUri.append('/').append(URLEncoder.encode(id, "UTF-8"));
          }

          return retUri.toString();
        } catch (UnsupportedEncodingException e) {
          // Cannot happen
          logger.warn("Cannot encode URI '{}' whith owner {}", e, id, ownerIdentifier);

          // Unencoded fallback; unlike the encoded branch it always writes the slash after the
          // owner, even with no id.
          StringBuilder retUri = new StringBuilder();
          retUri.append(PATH).append(ownerIdentifier).append('/');
          if (!Strings.isNullOrEmpty(id)){
            retUri.append(id);
          }

          return retUri.toString();
        }
      default:
        // Any other object type gets no URI.
        return null;
    }
  }
  /**
   * Set by setContext; getTenantPrefix uses it only when traceTenant is on, while getACLURI always
   * includes it.
   */
  private String tenant;
  private boolean traceTenant;
  /**
   * When false, getFromLinks and getToLinks return empty lists before looking at the object.
   */
  private boolean drawConsolidationBoxGraph;

  /**
   * Example: traceTenant true and tenant "t1" give "TENANT/t1/"; with traceTenant false or an
   * empty tenant every URI starts directly with BUS/, REL/ or PATH/.
   */
  private String getTenantPrefix() {
    if(!traceTenant) {
      return "";
    }
    if(StringUtils.isEmpty(tenant)) {
      return "";
    }
    return new StringBuilder("TENANT/").append(tenant).append("/").toString();
  }

  @Override
  public <T extends Type, I extends TypeQuery<T>> Iterable<String> getCVTypes(MatrixObject<T, I> matrixObject) {
    // The indexed type maps the object's concrete type id to the CloudView type names it is
    // indexed under.
    return matrixObject.getIndexedObjectType().getCVTypeNames(matrixObject.getObjectType().getId());
  }

  @Override
  public <T extends Type> String generateCVType(T type, boolean dataModel) {
    // Converts the ENOVIA type name to its connector class name for that object kind;
    // dataModel=true wraps it further as a data-model meta definition name.
    String sdcType = Types.ToSBAConnectorDatamodelClassName(type.getObjectType()).apply(type.getName());
    if(dataModel) {
      return SelectableType.DATA_MODEL.toDataModelMetaDefName(sdcType);
    }
    return sdcType;
  }

  @Override
  public <T extends Type, I extends TypeQuery<T>> List<String> getExtendedCVTypes(MatrixObject<T, I> matrixObject) {
    // The extended types are just the object's own type name, as a one-element list.
    return Collections.singletonList(matrixObject.getObjectType().getName());
  }

  /**
   * Set by init and read by setContext to decide whether to open the store, and by the delete
   * methods to choose between stored and direct identifiers.
   */
  private boolean traceOidsForDelete = false;
  /**
   * Stays null until setContext opens it, which happens only when tracing is on.
   */
  private KeyValuesStore keyValuesStore = null;

  /**
   * Builds links from a relationship to its source business objects; non-relationships yield an
   * empty list.
   */
  @Override
  public <T extends Type, I extends TypeQuery<T>> Iterable<ItemLink> getFromLinks(MatrixObject<T, I> matrixObject) {
    if (!drawConsolidationBoxGraph) {
      if (logger.isVerboseEnabled()) {
        logger.verbose("ConsolidationBox graph is not drawn");
      }
      return Collections.emptyList();
    }

    final ImmutableList.Builder<ItemLink> links = ImmutableList.builder();

    // Only relationships carry from/to selectables, so every other object kind falls through to an
    // empty list.
    if (matrixObject instanceof Relationship) {

      Relationship relationship = (Relationship) matrixObject;

      // Reads "from.<field>" with any "attribute[...]" wrapping kept, matching the selectables
      // getCustomSelectables requests for relationships; absent values are skipped, e.g. fields
      // [a, b] with only from.b="B1" give "BUS/B1".
      if (isCustomFields()) {
        // Checking all custom fields, AND applying condition to link with Relationship source owners

        List<Object> customURIElements = Lists.newArrayList();
        for (String customField: customFields) {
          Optional<String> customURIElement = relationship.getFirstValue("from." + customField);
          if (customURIElement.isPresent()) {
            customURIElements.add(customURIElement.get());
          }
        }

        if (!Iterables.isEmpty(customURIElements)) {
          // ItemLink.to points at the business-object URI of the source, named by getFromLinkName,
          // which may be null for a non-relationship type query.
          links.add(ItemLink.to(
              getURI(ObjectType.BUSINESS_OBJECT, Joiner.on("/").join(customURIElements), null),
              getFromLinkName(relationship.getIndexedObjectType())));
        }
      }

      // With stdFieldName null this block is skipped, and CUSTOM matches no case, so at most one
      // of the custom block or this switch adds links.
      if (stdFieldName != null) {
        switch (stdFieldName) {
          case ID:
            // A relationship can report several source ids; each one adds its own link.
            Iterable<String> fromIds = relationship.getFromIds();
            if (fromIds != null && !Iterables.isEmpty(fromIds)) {
              for (String fromId : fromIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding from link with from.id='{}'", relationship.getURI(), fromId);
                }
                links.add(ItemLink.to(
                    getURI(ObjectType.BUSINESS_OBJECT, fromId, null),
                    getFromLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case PHYSICAL_ID:
            Iterable<String> fromPhysicalIds = relationship.getFromPhysicalIds();
            if (fromPhysicalIds != null && !Iterables.isEmpty(fromPhysicalIds)) {
              for (String fromPhysicalId : fromPhysicalIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding from link with from.physicalid='{}'", relationship.getURI(), fromPhysicalId);
                }
                links.add(ItemLink.to(
                    getURI(ObjectType.BUSINESS_OBJECT, fromPhysicalId, null),
                    getFromLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case LOGICAL_ID:
            // Logical and major ids are read as raw selectable values, the same names
            // getCustomSelectables adds for relationships.
            Iterable<String> fromLogicalIds = relationship.getValues("from.logicalid");
            if (fromLogicalIds != null && !Iterables.isEmpty(fromLogicalIds)) {
              for (String fromLogicalId : fromLogicalIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding from link with from.logicalid='{}'", relationship.getURI(), fromLogicalId);
                }
                links.add(ItemLink.to(
                    getURI(ObjectType.BUSINESS_OBJECT, fromLogicalId, null),
                    getFromLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case MAJOR_ID:
            Iterable<String> fromMajorIds = relationship.getValues("from.majorid");
            if (fromMajorIds != null && !Iterables.isEmpty(fromMajorIds)) {
              for (String fromMajorId : fromMajorIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding from link with from.majorid='{}'", relationship.getURI(), fromMajorId);
                }
                links.add(ItemLink.to(
                    getURI(ObjectType.BUSINESS_OBJECT, fromMajorId, null),
                    getFromLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case TNR:
            Optional<String> fromTypeName = relationship.getFirstValue("from.type.name");
            Optional<String> fromName = relationship.getFirstValue("from.name");
            Optional<String> fromRevision = relationship.getFirstValue("from.revision");

            // Absent parts are skipped rather than failing, so a missing revision yields
            // "Type/name" and a URI that does not match the full TNR of the source.
            String fromTNR = Joiner.on("/").join(Iterables.transform(
                    Iterables.filter(
                        ImmutableList.of(fromTypeName, fromName, fromRevision),
                        new Predicate<Optional<String>>() {
                          @Override
                          public boolean apply(Optional<String> o) {
                            return o.isPresent();
                          }
                        }
                    ),
                    new Function<Optional<String>, String>() {
                      @Override
                      public String apply(Optional<String> o) {
                        return o.get();
                      }
                    }
                )
            );

            // Empty only when all three parts are absent; then no link is added.
            if (StringUtils.isNotEmpty(fromTNR)) {
              if (logger.isVerboseEnabled()) {
                logger.verbose("[{}] Adding from link with from.type/name/revision='{}'", relationship.getURI(), fromTNR);
              }
              links.add(ItemLink.to(
                  getURI(ObjectType.BUSINESS_OBJECT, fromTNR, null),
                  getFromLinkName(relationship.getIndexedObjectType())
              ));
            }

            break;
        }
      }
    }
    // The builder yields an immutable list, empty when no id value was found.
    return links.build();
  }

  /**
   * Mirror of getFromLinks for the target side: it reads "to." selectables and uses ItemLink.from
   * with getToLinkName.
   */
  @Override
  public <T extends Type, I extends TypeQuery<T>> Iterable<ItemLink> getToLinks(MatrixObject<T, I> matrixObject) {
    if (!drawConsolidationBoxGraph) {
      if (logger.isVerboseEnabled()) {
        logger.verbose("ConsolidationBox graph is not drawn");
      }
      return Collections.emptyList();
    }
    final ImmutableList.Builder<ItemLink> links = ImmutableList.builder();

    if (matrixObject instanceof Relationship) {

      Relationship relationship = (Relationship) matrixObject;

      // Same custom-field rule as the source side: present "to.<field>" values are joined with '/'
      // and absent ones dropped.
      if (isCustomFields()) {
        // Checking all custom fields, AND applying condition to link with Relationship target owners

        List<Object> customURIElements = Lists.newArrayList();
        for (String customField: customFields) {
          Optional<String> customURIElement = relationship.getFirstValue("to." + customField);
          if (customURIElement.isPresent()) {
            customURIElements.add(customURIElement.get());
          }
        }

        if (!Iterables.isEmpty(customURIElements)) {
          links.add(ItemLink.from(
              getURI(ObjectType.BUSINESS_OBJECT, Joiner.on("/").join(customURIElements), null),
              getToLinkName(relationship.getIndexedObjectType())));
        }
      }

      // As in getFromLinks, the custom block and this switch never both add links.
      if (stdFieldName != null) {
        switch (stdFieldName) {
          case ID:
            Iterable<String> toIds = relationship.getToIds();
            if (toIds != null && !Iterables.isEmpty(toIds)) {
              for (String toId : toIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding to link with to.id='{}'", relationship.getURI(), toId);
                }
                links.add(ItemLink.from(
                    getURI(ObjectType.BUSINESS_OBJECT, toId, null),
                    getToLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case PHYSICAL_ID:
            Iterable<String> toPhysicalIds = relationship.getToPhysicalIds();
            if (toPhysicalIds != null && !Iterables.isEmpty(toPhysicalIds)) {
              for (String toPhysicalId : toPhysicalIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding to link with to.physicalid='{}'", relationship.getURI(), toPhysicalId);
                }
                links.add(ItemLink.from(
                    getURI(ObjectType.BUSINESS_OBJECT, toPhysicalId, null),
                    getToLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case LOGICAL_ID:
            Iterable<String> toLogicalIds = relationship.getValues("to.logicalid");
            if (toLogicalIds != null && !Iterables.isEmpty(toLogicalIds)) {
              for (String toLogicalId : toLogicalIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding to link with to.logicalid='{}'", relationship.getURI(), toLogicalId);
                }
                links.add(ItemLink.from(
                    getURI(ObjectType.BUSINESS_OBJECT, toLogicalId, null),
                    getToLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case MAJOR_ID:
            Iterable<String> toMajorIds = relationship.getValues("to.majorid");
            if (toMajorIds != null && !Iterables.isEmpty(toMajorIds)) {
              for (String toMajorId : toMajorIds) {
                if (logger.isVerboseEnabled()) {
                  logger.verbose("[{}] Adding to link with to.majorid='{}'", relationship.getURI(), toMajorId);
                }
                links.add(ItemLink.from(
                    getURI(ObjectType.BUSINESS_OBJECT, toMajorId, null),
                    getToLinkName(relationship.getIndexedObjectType())
                ));
              }
            }
            break;
          case TNR:
            // Despite the from-prefixed variable names, these read the target's to.type.name,
            // to.name and to.revision.
            Optional<String> fromTypeName = relationship.getFirstValue("to.type.name");
            Optional<String> fromName = relationship.getFirstValue("to.name");
            Optional<String> fromRevision = relationship.getFirstValue("to.revision");

            String toTNR = Joiner.on("/").join(Iterables.transform(
                    Iterables.filter(
                        ImmutableList.of(fromTypeName, fromName, fromRevision),
                        new Predicate<Optional<String>>() {
                          @Override
                          public boolean apply(Optional<String> o) {
                            return o.isPresent();
                          }
                        }
                    ),
                    new Function<Optional<String>, String>() {
                      @Override
                      public String apply(Optional<String> o) {
                        return o.get();
                      }
                    }
                )
            );

            // An empty string means none of the three target parts was present.
            if (StringUtils.isNotEmpty(toTNR)) {
              if (logger.isVerboseEnabled()) {
                logger.verbose("[{}] Adding to link with to.type/name/revision='{}'", relationship.getURI(), toTNR);
              }
              links.add(ItemLink.from(
                  getURI(ObjectType.BUSINESS_OBJECT, toTNR, null),
                  getToLinkName(relationship.getIndexedObjectType())
              ));
            }

            break;
        }
      }
    }

    return links.build();
  }

  /**
   * Returns on the first iteration, so only the first source type counts, e.g. a source type
   * "Rel1" gives "fromRel1"; null when the query is not a relationship query or has no source
   * types.
   */
  @Override
  public <T extends Type, I extends TypeQuery<T>> String getFromLinkName(I typeQuery) {
    if (typeQuery instanceof RelationshipTypeQuery) {
      for ( RelationshipType relationshipType : RelationshipTypeQuery.class.cast(typeQuery).getSourceTypes()) {
        return "from" + relationshipType.getName();
      }
    }
    return null;
  }

  /**
   * Also iterates getSourceTypes and uses its first entry, with "to" in place of "from"; null in
   * the same cases as getFromLinkName.
   */
  @Override
  public <T extends Type, I extends TypeQuery<T>> String getToLinkName(I typeQuery) {
    if (typeQuery instanceof RelationshipTypeQuery) {
      for ( RelationshipType relationshipType : RelationshipTypeQuery.class.cast(typeQuery).getSourceTypes()) {
        return "to" + relationshipType.getName();
      }
    }
    return null;
  }

  /**
   * Examples: empty or null gives "sdc_agg_id", "attribute[Weight]" gives "sdc_agg_Weight", and
   * "name" gives "sdc_agg_name".
   */
  @Override
  public String getAggregatedMetaName(String property) {
    if (StringUtils.isEmpty(property)) {
      return "sdc_agg_id";
    } else if (StringUtils.startsWith(property, "attribute[")) {
      return "sdc_agg_" + StringUtils.removeEnd(StringUtils.removeStart(property, "attribute["), "]");
    } else {
      return "sdc_agg_" + property;
    }
  }

  /**
   * Set by setContext; checkConfig throws IllegalStateException while it is still null.
   */
  private EnoviaServerVersion enoviaServerVersion;
  private String vault = null;

  /**
   * Null or CUSTOM selects custom-field URIs; any other value selects the single standard id used
   * in URIs, links, selectables and parse.
   */
  private IdFieldName stdFieldName;
  /**
   * Never null after init: an empty list when the config has none, otherwise a fixed-size view of
   * the config array.
   */
  private List<String> customFields;

  /**
   * Must run before setContext, because setContext decides from traceOidsForDelete whether to open
   * the store.
   */
  @Override
  public void init(ENOVIASBAConnectorCVGraphManagerConfig config) {
    this.stdFieldName = config.getStandardFieldInURI();
    if (config.getCustomFieldsInURI() == null || config.getCustomFieldsInURI().length == 0) {
      this.customFields = Collections.emptyList();
    } else {
      this.customFields = Arrays.asList(config.getCustomFieldsInURI());
    }
    this.traceOidsForDelete = config.isTraceOidsForDelete();
    this.traceTenant = config.isTraceTenant();
    this.drawConsolidationBoxGraph = config.isDrawConsolidationBoxGraph();

    if (config.getCloudViewDateTimeFormat() != null) {
      this.cloudViewDateTimeFormat = config.getCloudViewDateTimeFormat();
    }

    // The path helper is rebuilt from the config on every init call.
    pathInGraph = new CvPathInGraphImpl(config.getPathConfig());

    logger.info("Initializing GraphManager with stdFieldName='{}', traceOidsForDelete='{}', traceTenant='{}', drawConsolidationBoxGraph='{}', CloudViewDateTime='{}'",
        stdFieldName, traceOidsForDelete, traceTenant, drawConsolidationBoxGraph, cloudViewDateTimeFormat);
  }

  /**
   * Supplies the runtime context after init; the tenant stored here changes every URI prefix built
   * afterwards.
   */
  @Override
  public void setContext(EnoviaServerVersion enoviaServerVersion, String scope, String vault, String tenant) {
    this.enoviaServerVersion = enoviaServerVersion;
    this.vault = vault;
    this.tenant = tenant;

    logger.info("ENOVIASBAConnectorCVGraphManager intialized with trace tenant={}",traceTenant);

    // Open the store keeping URI elements of traced oids
    if (traceOidsForDelete) {
      try {
        // Any failure becomes an IllegalStateException, so setContext does not return normally
        // with tracing on and no store.
        this.keyValuesStore = KeyValueStoreFactory.getInstance().getKeyValueStore(scope, "EnoviaSBAOIDKeeperKVS");
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create OID keeper", e);
      }
    }
  }

  /**
   * Validates the id field against the server version, so it can only run after setContext.
   */
  @Override
  public boolean checkConfig() throws ConfigurationException {
    if (enoviaServerVersion == null) {
      throw new IllegalStateException("ENOVIA version is not set yet!!");
    }

    // Custom mode and TNR need no server feature and end in the final return true.
    if (!isCustomFields()) {
      switch (stdFieldName) {
        case ID:
          return true;
        case PHYSICAL_ID:
          if (!isSupported(EnoviaFeatures.PHYSICAL_ID)) {
            throw new ConfigurationException("Unsupported feature : physicalId", Lists.newArrayList(
                "You have chosen a graph manager with physical id on a ENOVIA version '" + enoviaServerVersion + "' which does not support physicalId"
                                                                                                   )
            );
          }
          break;
        case LOGICAL_ID:
          if (!isSupported(EnoviaFeatures.LOGICAL_ID)) {
            throw new ConfigurationException("Unsupported feature : logicalId", Lists.newArrayList(
                "You have chosen a graph manager with logical id on a ENOVIA version '" + enoviaServerVersion + "' which does not support logicalId"
                                                                                                   )
            );
          }
          break;
        case MAJOR_ID:
          if (!isSupported(EnoviaFeatures.MAJOR_ID)) {
            throw new ConfigurationException("Unsupported feature : majorId", Lists.newArrayList(
                "You have chosen a graph manager with major id on a ENOVIA version '" + enoviaServerVersion + "' which does not support majorId"
                                                                                                   )
            );
          }
          break;
      }
    }

    return true;
  }

  /**
   * Lists the extra selectables the indexer must fetch so that getURI, getFromLinks and getToLinks
   * find their values on each object.
   */
  @Override
  public <T extends Type> Iterable<Selectable> getCustomSelectables(T type) {
    final ImmutableList.Builder<Selectable> builder =  ImmutableList.builder();

    if (isCustomFields()) {
      for (String customField: customFields) {
        // "attribute[Code]" is requested as ATTRIBUTE selectable "Code", which is the bare key
        // getURI looks up.
        if (StringUtils.startsWith(customField, "attribute[")) {
          customField = StringUtils.removeEnd(
              StringUtils.removeStart(customField, "attribute["),
              "]");

          builder.add(new BasicSelectableImpl(customField, SelectableType.ATTRIBUTE, DataType.STRING, DataType.STRING, type, false, Collections.emptyList(), null, null, false, Collections.<String>emptyList()));
        } else {
          builder.add(new BasicSelectableImpl(customField, SelectableType.BASIC, DataType.STRING, DataType.STRING, type, false, Collections.emptyList(), null, null, false, Collections.<String>emptyList()));
        }
      }
    }

    if (stdFieldName != null) {
      switch (stdFieldName) {
        case ID:
          builder.add(getStdSelectable(type, "id", null, false, Collections.<String>emptyList()));
          break;
        case PHYSICAL_ID:
          builder.add(getStdSelectable(type, "physicalid", null, false, Collections.<String>emptyList()));
          break;
        case LOGICAL_ID:
          builder.add(getStdSelectable(type, "logicalid", null, false, Collections.<String>emptyList()));
          break;
        case MAJOR_ID:
          builder.add(getStdSelectable(type, "majorid", null, false, Collections.<String>emptyList()));
          break;
        // TNR needs three selectables, matching the three values getURI reads.
        case TNR:
          builder.add(getStdSelectable(type, "type.name", null, false, Collections.<String>emptyList()));
          builder.add(getStdSelectable(type, "name", null, false, Collections.<String>emptyList()));
          builder.add(getStdSelectable(type, "revision", null, false, Collections.<String>emptyList()));
          break;
      }
    }

    // Relationships also need their ends' identifiers for link building, under the same
    // "from."/"to." names that getFromLinks and getToLinks read.
    if (type.getObjectType() == ObjectType.RELATIONSHIP) {
      if (isCustomFields()) {
        for (String customField: customFields) {
          if (StringUtils.startsWith(customField, "attribute[")) {
            // The "attribute[...]" wrapping stays inside the from./to. name, so relationship ends
            // are read as "from.attribute[Code]", exactly as getFromLinks asks.
            builder.add(new BasicSelectableImpl("from." + customField, SelectableType.BASIC, DataType.STRING, DataType.STRING, type, false, Collections.emptyList(), null, null, false, Collections.<String>emptyList()));
            builder.add(new BasicSelectableImpl("to." + customField, SelectableType.BASIC, DataType.STRING, DataType.STRING, type, false, Collections.emptyList(), null, null, false, Collections.<String>emptyList()));
          } else {
            builder.add(new BasicSelectableImpl("from." + customField, SelectableType.BASIC, DataType.STRING, DataType.STRING, type, false, Collections.emptyList(), null, null, false, Collections.<String>emptyList()));
            builder.add(new BasicSelectableImpl("to." + customField, SelectableType.BASIC, DataType.STRING, DataType.STRING, type, false, Collections.emptyList(), null, null, false, Collections.<String>emptyList()));
          }
        }
      }

      if (stdFieldName != null) {
        switch (stdFieldName) {
          case ID:
            builder.add(getStdSelectable(type, "from.id", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "to.id", null, false, Collections.<String>emptyList()));
            break;
          case PHYSICAL_ID:
            builder.add(getStdSelectable(type, "from.physicalid", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "to.physicalid", null, false, Collections.<String>emptyList()));
            break;
          case LOGICAL_ID:
            builder.add(getStdSelectable(type, "from.logicalid", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "to.logicalid", null, false, Collections.<String>emptyList()));
            break;
          case MAJOR_ID:
            builder.add(getStdSelectable(type, "from.majorid", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "to.majorid", null, false, Collections.<String>emptyList()));
            break;
          case TNR:
            builder.add(getStdSelectable(type, "from.type.name", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "from.name", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "from.revision", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "to.type.name", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "to.name", null, false, Collections.<String>emptyList()));
            builder.add(getStdSelectable(type, "to.revision", null, false, Collections.<String>emptyList()));
            break;
        }
      }
    }

    return builder.build();
  }

  /**
   * Every standard selectable is a BASIC string selectable; only the name, locale, mandatory flag
   * and default values vary per call.
   */
  private <T extends Type> Selectable getStdSelectable(T type, String selectable, final Locale locale, final boolean isMandatory, Iterable<String> defaultValues) {
    return new BasicSelectableImpl(
        selectable,
        SelectableType.BASIC,
        DataType.STRING,
        DataType.STRING,
        type,
        false,
        Collections.emptyList(),
        null,
        locale,
        isMandatory,
        defaultValues
    );
  }

  /**
   * Returns a manager that uses physical ids in URIs; only init has run, so setContext is still
   * needed before version checks, tenant prefixes or tracing work.
   */
  public static ENOVIASBAConnectorCVGraphManager basedOnPhysicalId(CvPathInGraphImplConfig pathConfig, String scope, boolean traceOidsForDelete, boolean traceTenant) {
    final ENOVIASBAConnectorCVGraphManagerConfig config = new ENOVIASBAConnectorCVGraphManagerConfig(
        pathConfig,
        IdFieldName.PHYSICAL_ID, traceOidsForDelete, traceTenant,
        true, scope
    );
    ENOVIASBAConnectorCVGraphManager gm = new ENOVIASBAConnectorCVGraphManager();
    gm.init(config);

    return gm;
  }

  /**
   * Same as basedOnPhysicalId but with plain ids in URIs and delete tracing always off.
   */
  public static ENOVIASBAConnectorCVGraphManager basedOnId(CvPathInGraphImplConfig pathConfig,String heart3dspace,boolean traceTenant) {
    final ENOVIASBAConnectorCVGraphManagerConfig config = new ENOVIASBAConnectorCVGraphManagerConfig(
        pathConfig,
        IdFieldName.ID, false, traceTenant,
        true, heart3dspace
    );
    ENOVIASBAConnectorCVGraphManager gm = new ENOVIASBAConnectorCVGraphManager();
    gm.init(config);

    return gm;
  }

  /**
   * Maps a URI back to identifiers; only ID and PHYSICAL_ID are handled, and every other setting,
   * including CUSTOM, throws IllegalStateException.
   */
  @Override
  public ObjectIdentifiers parse(String s) {
    if (stdFieldName == null) {
      throw new IllegalStateException("Fetch is not available yet for non standard fields (ID, PHYSICALID)");
    } else if ( !(stdFieldName == IdFieldName.ID || stdFieldName == IdFieldName.PHYSICAL_ID)) {
      throw new IllegalStateException("Fetch is only available for ID or PHYSICALID fields");
    }
    // The prefix uses the current tenant settings, so a URI built under another tenant or
    // traceTenant value matches no branch and ends in the exception below.
    if(s.startsWith(getTenantPrefix()+"BUS/")) {
      if(stdFieldName == IdFieldName.ID) {
        return ObjectIdentifiers.businessObjectFromId(getIdInURI(s));
      } else if(stdFieldName == IdFieldName.PHYSICAL_ID)  {
        return ObjectIdentifiers.businessObjectFromPhysicalId(getIdInURI(s));
      }
    }
    if(s.startsWith(getTenantPrefix()+"REL/")) {
      if(stdFieldName == IdFieldName.ID) {
        return ObjectIdentifiers.relationshipFromId(getIdInURI(s));
      } else if(stdFieldName == IdFieldName.PHYSICAL_ID)  {
        return ObjectIdentifiers.relationshipFromPhysicalId(getIdInURI(s));
      }
    }
    if(s.startsWith(getTenantPrefix()+"PATH/")) {
      // Paths are always rebuilt from their last URI segment as a plain id, whatever the id field.
      return ObjectIdentifiers.pathFromId(getIdInURI(s));
    }
    throw new IllegalStateException("The URI format should begin with 'BUS/' or 'REL/', the URI '" + s + "' is not recognized.");
  }

  /**
   * Examples: "BUS/abc" gives "abc", "PATH/o1/p2" gives "p2", and "PATH/o1" gives "o1";
   * percent-encoded characters are returned as they appear in the URI.
   */
  private String getIdInURI(String uri) {
    String parsedUri = uri;
    String BUS_PREFIX = getTenantPrefix()+"BUS/";
    if(uri.startsWith(BUS_PREFIX)) {
      parsedUri = uri.substring(BUS_PREFIX.length());
    }
    String REL_PREFIX = getTenantPrefix()+"REL/";
    if(uri.startsWith(REL_PREFIX)) {
      parsedUri = uri.substring(REL_PREFIX.length());
    }
    if(uri.startsWith(getTenantPrefix()+"PATH/")) {
      // For paths only the text after the last '/' is kept, which is the path id when present and
      // otherwise the owner.
      int idx = uri.lastIndexOf('/');
      parsedUri = uri.substring(idx + 1);
    }
    // Cuts at the first remaining '/', e.g. "a/b" becomes "a"; idx > 0 leaves a value that starts
    // with '/' untouched.
    int idx = StringUtils.indexOf(parsedUri, "/");
    if (idx > 0) {
      parsedUri = StringUtils.substring(parsedUri,0,idx);
    }
    return parsedUri;
  }

  /**
   * Rebuilds a delete URI from identifiers, either given directly or read back from the trace
   * store, and must produce the same string getURI produced at index time.
   */
  private <T extends Type, I extends TypeQuery<T>> String getURI4DeleteInternal(final ObjectType objectType, final List<String> objectIdentifiers) {
    Preconditions.checkArgument(objectIdentifiers != null, "Cannot build an URI from null identifiers");
    Preconditions.checkArgument(objectType != null, "Cannot build an URI from null ObjectType");

    // stdFieldName must be non-null here, because a Java switch on a null enum throws
    // NullPointerException.
    switch (stdFieldName) {
      case ID:
      case PHYSICAL_ID:
      case LOGICAL_ID:
      case MAJOR_ID:
        // Example: PHYSICAL_ID with ["abc"] gives "BUS/abc" for business objects and "PATH/abc"
        // for paths, since the single identifier goes in as the owner; an empty list falls through
        // to the checks below.
        if (objectIdentifiers.size() >= 1) {
          if (ObjectType.PATH == objectType) {
            return getURI(objectType, null, objectIdentifiers.get(0));
          }

          return getURI(objectType, objectIdentifiers.get(0), null);
        }
        // falls through to the TNR and custom field handling
      case TNR:
        // Three or more parts are joined as at index time, e.g. ["Part","P-1","A"] gives
        // "BUS/Part%2FP-1%2FA"; fewer fall through to the custom handling.
        if (objectIdentifiers.size() >= 3) {
          if (ObjectType.PATH == objectType) {
            return getURI(objectType, null, Joiner.on('/').join(objectIdentifiers));
          }

          return getURI(objectType, Joiner.on('/').join(objectIdentifiers), null);
        }
        // falls through to the custom field handling
      case CUSTOM:
        String prefix;
        // The prefix is used only in the PATH branch below; the other object types get theirs from
        // getURI.
        if (objectType == ObjectType.BUSINESS_OBJECT) {
          prefix = getTenantPrefix()+"BUS/";
        } else if (objectType == ObjectType.RELATIONSHIP) {
          prefix = getTenantPrefix()+"REL/";
        } else if (objectType == ObjectType.PATH) {
          prefix = getTenantPrefix()+"PATH/";
        } else {
          throw new IllegalArgumentException("ObjectType '" + objectType + "' is not supported");
        }

        // Identifiers are joined with '/'. For business objects and relationships the joined id is
        // URL-encoded as getURI does, e.g. ["A","B"] gives "BUS/A%2FB"; paths keep it as given.
        if (objectIdentifiers.size() >= customFields.size() || traceOidsForDelete) {
          // Reached when at least as many identifiers as custom fields are given, or whenever
          // tracing is on; e.g. two custom fields and one untraced identifier skip this block and
          // end in the exception below.
          if (objectType != ObjectType.PATH) {
            return getURI(objectType, Joiner.on('/').join(objectIdentifiers), null);
          }
          // Path identifiers are appended without URL encoding, e.g. ["o1","p2"] gives
          // "PATH/o1/p2".
          StringBuilder uri = new StringBuilder().append(prefix);
          Joiner.on('/').appendTo(uri, objectIdentifiers);
          return uri.toString();
        }
        // Leaving the switch here always ends in the exception below.
        break;
    }

    throw new IllegalStateException(
        "Unsupported id type '" + stdFieldName + "' with identifiers " + Joiner.on(' ').join(objectIdentifiers)
    );
  }

  /**
   * Converts oids to delete URIs, either directly or through the stored URI elements when tracing
   * is on.
   */
  @Override
  public <T extends Type, I extends TypeQuery<T>> Iterable<String> getScalarURIs4Delete(final ObjectType objectType, Collection<String> oids) {
    ArrayList<String> uris = Lists.newArrayList();

    // Without tracing, each oid is its only identifier, which matches the standard id modes; the
    // list keeps the input order.
    if (!traceOidsForDelete) {
      Iterables.addAll(
          uris,
          Iterables.transform(
              oids,
              new Function<String, String>() {
                @Override
                public String apply(String input) {
                  return ENOVIASBAConnectorCVGraphManager.this.getURI4DeleteInternal(
                      objectType,
                      Collections.singletonList(input)
                  );
                }
              }
          )
      );
    } else {
      Map<String, List<String>> identifiers;
      try {
        // Duplicate oids collapse in the set, and the URIs are built from the returned map's
        // values, so their order and count follow that map, not the input.
        identifiers = keyValuesStore.getBatchValues(Sets.newHashSet(oids));
      } catch (Exception e) {
        throw new IllegalStateException("Cannot convert oids to identifiers", e);
      }

      Iterables.addAll(
          uris,
          Iterables.transform(
              identifiers.values(),
              new Function<List<String>, String>() {
                @Override
                public String apply(List<String> input) {
                  return ENOVIASBAConnectorCVGraphManager.this.getURI4DeleteInternal(objectType, input);
                }
              }
          )
      );
    }

    return uris;
  }

  /**
   * Same as getScalarURIs4Delete, except each entry is an identifier list; with tracing, only its
   * first element is used as the store key.
   */
  private <T extends Type, I extends TypeQuery<T>> Iterable<String> getCompositeURIs4Delete(final ObjectType objectType, Collection<List<String>> oids) {
    ArrayList<String> uris = Lists.newArrayList();

    if (!traceOidsForDelete) {
      Iterables.addAll(
          uris,
          Iterables.transform(
              oids,
              new Function<List<String>, String>() {
                @Override
                public String apply(List<String> input) {
                  return ENOVIASBAConnectorCVGraphManager.this.getURI4DeleteInternal(objectType, input);
                }
              }
          )
      );
    } else {
      Map<String, List<String>> identifiers;
      try {
        HashSet<String> oidValues = Sets.newHashSet(
            Iterables.transform(
                oids,
                new Function<List<String>, String>() {
                  @Override
                  public String apply(List<String> input) {
                    // Newer.HashSet drains the lazy transform inside the try, so this
                    // IllegalArgumentException is caught below and surfaces as
                    // IllegalStateException.
                    Preconditions.checkArgument(!input.isEmpty(), "Cannot get delete uri for an empty identifiers");
                    // With tracing, the remaining identifiers of each list are ignored; the stored
                    // elements replace them.
                    return input.get(0);
                  }
                }
            )
        );

        identifiers = keyValuesStore.getBatchValues(oidValues);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot convert oids to identifiers", e);
      }

      Iterables.addAll(
          uris,
          Iterables.transform(
              identifiers.values(),
              new Function<List<String>, String>() {
                @Override
                public String apply(List<String> input) {
                  return ENOVIASBAConnectorCVGraphManager.this.getURI4DeleteInternal(objectType, input);
                }
              }
          )
      );
    }

    return uris;
  }

  @Override
  public IdFieldName getStandardIdFieldName() {
    return stdFieldName;
  }

  /**
   * Wraps the list as a single composite entry and returns its URI, or null when no URI comes
   * back.
   */
  @Override
  public <T extends Type, I extends TypeQuery<T>> String getURI4Delete(ObjectType objectType, List<String> identifiers) {
    return Iterables.getFirst(getCompositeURIs4Delete(objectType, Collections.singleton(identifiers)), null);
  }

  @Override
  public <T extends Type, I extends TypeQuery<T>> String getURI4Delete(ObjectType objectType, String identifier) {
    // A null or empty identifier is rejected here, before it reaches the composite path.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(identifier), "No identifiers provided for uri build");

    return Iterables.getFirst(getCompositeURIs4Delete(objectType, Collections.singleton(Collections.singletonList(identifier))), null);
  }

  /**
   * Example: list "Reader" with pass "p" and no tenant gives "ACL/Reader//p"; the tenant is always
   * included, whatever traceTenant says.
   */
  @Override
  public String getACLURI(AccessList list) {
    if (list == null) {
      return null;
    }

    return new StringBuilder("ACL/")
        .append(list.getName())
        .append('/')
        .append(Strings.nullToEmpty(tenant))
        .append('/')
        .append(list.getMxPass())
        .toString();
  }

  @Override
  public String getTenant() {
    return tenant;
  }

  @Override
  public String getVault() {
    return vault;
  }

  @Override
  public String getCloudViewDateTimeFormat() {
    return cloudViewDateTimeFormat;
  }

  @Override
  public CvPathInGraph getCvPathInGraph() {
    return pathInGraph;
  }

  /**
   * pathInGraph is left out here and in equals, so managers that differ only in path configuration
   * compare equal and hash alike.
   */
  @Override
  public int hashCode(){
    return Boolean.hashCode(traceTenant) ^
        Boolean.hashCode(traceOidsForDelete) ^
        Boolean.hashCode(drawConsolidationBoxGraph) ^
        HashUtils.hashCode(customFields) ^
        Objects.hashCode(
            enoviaServerVersion,
            stdFieldName,
            customFields,
            keyValuesStore,
            vault,
            tenant,
            cloudViewDateTimeFormat
        );
  }

  /**
   * Matches the PATH prefix getURI uses, including the tenant part when traceTenant is on.
   */
  @Override
  public String getAllPathsPrefix() {
    return getTenantPrefix() + "PATH/";
  }

  /**
   * Compares the same fields that hashCode combines; enoviaServerVersion and stdFieldName are
   * compared by reference.
   */
  @Override
  public boolean equals(Object obj){
    if(this == obj) {
      return true;
    }

    if(!(obj instanceof ENOVIASBAConnectorCVGraphManager)) {
      return false;
    }

    ENOVIASBAConnectorCVGraphManager cvGraphManager = ENOVIASBAConnectorCVGraphManager.class.cast(obj);

    return
        enoviaServerVersion == cvGraphManager.enoviaServerVersion &&
            stdFieldName == cvGraphManager.stdFieldName &&
            traceTenant == cvGraphManager.traceTenant &&
            traceOidsForDelete == cvGraphManager.traceOidsForDelete &&
            drawConsolidationBoxGraph == cvGraphManager.drawConsolidationBoxGraph &&
            Objects.equal(customFields,cvGraphManager.customFields) &&
            Objects.equal(keyValuesStore, cvGraphManager.keyValuesStore) &&
            Objects.equal(vault, cvGraphManager.vault) &&
            Objects.equal(tenant, cvGraphManager.tenant) &&
            Objects.equal(cloudViewDateTimeFormat, cvGraphManager.cloudViewDateTimeFormat);
  }

  /**
   * Lists every configured field except pathInGraph, and prints an empty list when customFields is
   * null.
   */
  @Override
  public String toString(){
    return "{" +
        "enoviaServerVersion:" + enoviaServerVersion +
        ", stdFieldName: " + stdFieldName +
        ", customFields: [" + (customFields == null ? "" : Joiner.on(',').join(customFields)) + ']' +
        ", traceOidsForDelete: " + traceOidsForDelete +
        ", keyValuesStore: " + keyValuesStore +
        ", vault: " + vault +
        ", tenant: " + tenant +
        ", traceTenant: " + traceTenant +
        ", drawConsolidationBoxGraph: " + drawConsolidationBoxGraph +
        ", cloudViewDateTimeFormat: " + cloudViewDateTimeFormat +
        '}';
  }
}
