/*
 * Represents one indexed path as a read-only matrix object. It holds the owner's ids, name, type
 * and kind, an optional role and last-element data, and the element PLMIds. Field values are
 * exposed by key through getValues, which getFirstValue and containsKey build on, and getKeys
 * lists the path keys alongside the superclass ones. getLinks turns the owner, the elements and
 * the last element into ItemLinks. Their URIs come from the graph manager of indexedObjectType,
 * which chooses between ownerId and ownerPhysicalId by its standard id field. The object type also
 * comes from that query's reference type, so the query must be non-null for both typing and
 * linking.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.PLMId;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CvPathInGraph;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PathImpl extends AbstractMatrixObject<PathType, PathQuery> implements Path {

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper
      .getFrameWorkLoggerWrapper(PathImpl.class);

  /**
   * Keys answered by getValues. PLMIDS_KEY and PLMIDS_JSON_KEY render each element through
   * PLMIdImpl's raw and JSON value functions.
   */
  static final String ID_KEY = "id";
  static final String PATHTYPE_KEY = "pathType";
  static final String OWNERID_KEY = "ownerId";
  static final String OWNERPHYSICALID_KEY = "ownerPhysicalId";
  static final String OWNERNAME_KEY = "ownerName";
  static final String OWNERTYPE_KEY = "ownerType";
  static final String ROLE_KEY = "role";
  static final String ROLESEMANTICS_KEY = "roleSemantics";
  static final String LASTPID_KEY = "lastPID";
  static final String LASTROLE_KEY = "lastRole";
  static final String SOURCE_KEY = "source";
  static final String PLMIDS_KEY = "elements";
  static final String PLMIDS_JSON_KEY = "elements_json";
  private final String ownerId;
  private final String ownerPhysicalId;
  private final String pathType;
  private final String ownerName;
  private final String ownerType;
  private final ObjectType ownerKind;
  private final String role;
  private final String roleSemantics;
  private final String lastPID;
  private final String lastRole;
  /**
   * Element references in their stored order, held as passed, so getTargetObjectRefs returns the
   * caller's own collection.
   */
  private final Collection<PLMId> plmIds;

  public PathImpl(
      final String id,
      final String pathType,
      final String ownerId,
      final String ownerPhysicalId,
      final String ownerName,
      final String ownerType,
      final ObjectType ownerKind,
      final ENOVIADateTime modified,
      final String role,
      final String roleSemantics,
      final String lastPID,
      final String lastRole,
      final String source,
      final Collection<PLMId> plmIds,
      final Map<String, List<String>> metas,
      final PathQuery indexedObjectType) throws InvalidDataModelType {
    // Only id, modified date, source, metas and query reach the superclass; the physical, logical
    // and major ids, version, server version and error are null, and the collection argument is
    // empty. The modified date is the one getOwnerModified reports.
    super(id, null, null, null, modified, source, null, metas, indexedObjectType, null,
        Collections.emptySet(), null);
    this.pathType = pathType;
    this.ownerId = ownerId;
    this.ownerPhysicalId = ownerPhysicalId;
    this.ownerName = ownerName;
    this.ownerType = ownerType;
    this.ownerKind = ownerKind;
    this.role = role;
    this.roleSemantics = roleSemantics;
    this.lastPID = lastPID;
    this.lastRole = lastRole;
    this.plmIds = plmIds;
  }

  /**
   * The container's name becomes pathType, its target object refs become the element list, and its
   * owner-modified date becomes this object's modified date.
   */
  public PathImpl(PathQuery query, PathContainer container) throws InvalidDataModelType {
    this(container.getId(),
        container.getName(),
        container.getOwnerId(),
        container.getOwnerPhysicalId(),
        container.getOwnerName(),
        container.getOwnerType(),
        container.getOwnerKind(),
        container.getOwnerModified(),
        container.getRole(),
        container.getRoleSemantics(),
        container.getLastPID(),
        container.getLastRole(),
        container.getSource(),
        container.getTargetObjectRefs(),
        container.getMetas(),
        query);
  }

  /**
   * @param name the pathtype
   */
  public PathImpl(
      final String id,
      final String name,
      final String ownerId,
      final String ownerPhysicalId,
      final String ownerName,
      final String ownerType,
      final ObjectType ownerKind,
      final ENOVIADateTime modified,
      final String source,
      final Collection<PLMId> plmIds,
      final Map<String, List<String>> metas,
      final PathQuery indexedObjectType) throws InvalidDataModelType {
    // Delegates with role, role semantics, last PID and last role all null, so their keys yield no
    // values and getLinks adds no last-element link.
    this(id,
        name,
        ownerId,
        ownerPhysicalId,
        ownerName,
        ownerType,
        ownerKind,
        modified,
        null,    // Role
        null,    // RoleSemantics
        null,    // LastPID
        null,    // LastRole
        source,
        plmIds,
        metas,
        indexedObjectType);
  }

  @Override
  protected PathType getObjectTypeInternal(Map<String, List<String>> moMetas2) {
    // Fails fast instead of returning a null type. The inner checks only choose the message, which
    // names the query when it exists but lacks a reference type. The metas argument is not
    // consulted.
    if (indexedObjectType == null || indexedObjectType.getRef() == null) {
      if (indexedObjectType == null) {
        throw new IllegalStateException("Object of type '" + getClass().getSimpleName()
            + "' with id '" + getId() + "' has no indexedType");
      }
      if (indexedObjectType.getRef() == null) {
        throw new IllegalStateException("Object of type '" + getClass().getSimpleName()
            + "' with id '" + getId() + "' has an indexedType '" + indexedObjectType.getName()
            + "' with no reference types");
      }
    }
    return indexedObjectType.getRef();
  }

  @Override
  public Collection<String> getKeys() {
    // A HashSet merges the superclass keys with the path keys, so a key declared in both appears
    // once and iteration order is unspecified.
    final Set<String> keys = Sets.newHashSet();
    keys.addAll(super.getKeys());
    keys.addAll(ImmutableList.of(
        ID_KEY,
        PATHTYPE_KEY,
        OWNERID_KEY,
        OWNERPHYSICALID_KEY,
        OWNERNAME_KEY,
        OWNERTYPE_KEY,
        ROLE_KEY,
        ROLESEMANTICS_KEY,
        LASTPID_KEY,
        LASTROLE_KEY,
        SOURCE_KEY,
        PLMIDS_KEY,
        PLMIDS_JSON_KEY));

    return keys;
  }

  @Override
  public Optional<String> getFirstValue(String key) {
    // Only the first value is examined. fromNullable turns a null first element into absent, the
    // same result as an empty iterable.
    Iterator<String> it = getValues(key).iterator();
    if (it.hasNext()) {
      return Optional.<String> fromNullable(it.next());
    }
    return Optional.<String> absent();
  }

  // ==================================================================== //
  // =============================== GETTERS ============================ //
  // ==================================================================== //

  private static final Collection<String> nullOrEmptySingleton(String str) {
    // Maps null and "" alike to an empty set, so an empty string field reads as missing; e.g. role
    // "" gives no values and containsKey("role") is false.
    return Strings.isNullOrEmpty(str) ? Collections.<String> emptySet() : Collections.singleton(str);
  }

  @Override
  public Iterable<String> getValues(String key) {
    // The element keys are answered here only when plmIds is non-empty; with a null or empty list
    // they fall through to super.getValues like any other key. The transform is a lazy view that
    // is recomputed on each iteration.
    if (PLMIDS_KEY.equals(key) && CollectionUtils.isNotEmpty(plmIds)) {
      return Iterables.transform(plmIds, PLMIdImpl.GetRawValueFun);
    } else if (PLMIDS_JSON_KEY.equals(key) && CollectionUtils.isNotEmpty(plmIds)) {
      return Iterables.transform(plmIds, PLMIdImpl.GetJsonValueFun);
    } else if (ID_KEY.equals(key)) {
      return nullOrEmptySingleton(getId());
    } else if (PATHTYPE_KEY.equals(key)) {
      return nullOrEmptySingleton(pathType);
    } else if (OWNERID_KEY.equals(key)) {
      // These two keys are answered from the ownerId and ownerPhysicalId fields.
      return nullOrEmptySingleton(ownerId);
    } else if (OWNERPHYSICALID_KEY.equals(key)) {
      return nullOrEmptySingleton(ownerPhysicalId);
    } else if (OWNERNAME_KEY.equals(key)) {
      return nullOrEmptySingleton(ownerName);
    } else if (OWNERTYPE_KEY.equals(key)) {
      return nullOrEmptySingleton(ownerType);
    } else if (ROLE_KEY.equals(key)) {
      return nullOrEmptySingleton(role);
    } else if (ROLESEMANTICS_KEY.equals(key)) {
      return nullOrEmptySingleton(roleSemantics);
    } else if (LASTPID_KEY.equals(key)) {
      return nullOrEmptySingleton(lastPID);
    } else if (LASTROLE_KEY.equals(key)) {
      return nullOrEmptySingleton(lastRole);
    } else if (SOURCE_KEY.equals(key)) {
      // source is the inherited field that the constructor passed to the superclass.
      return nullOrEmptySingleton(source);
    }
    return super.getValues(key);
  }

  @Override
  public boolean containsKey(String key) {
    // A key counts as present only if it has a non-null first value, so a field holding null or ""
    // and an empty element list all report false.
    return getFirstValue(key).isPresent();
  }

  @Override
  public Iterable<BinaryContainer> getBinaryContainers() {
    // A path holds no binary content, and addBinaryContainers discards its argument, so this
    // result stays empty.
    return Collections.emptyList();
  }

  @Override
  public void addBinaryContainers(BinaryContainer b) {
    return;
  }

  @Override
  public Iterable<ItemLink> getLinks() {
    ImmutableList.Builder<ItemLink> links = ImmutableList.builder();

    String ownerIdValue;
    // The owner id must match the id kind the graph manager builds URIs from. Any kind other than
    // ID or PHYSICAL_ID logs a warning and returns no links at all, not even element links.
    if (indexedObjectType.getGraphManager().getStandardIdFieldName() == IdFieldName.ID) {
      ownerIdValue = getOwnerId();
    } else if (indexedObjectType.getGraphManager().getStandardIdFieldName() == IdFieldName.PHYSICAL_ID) {
      ownerIdValue = getOwnerPhysicalId();
    } else {
      PathImpl.logger.warn("Unsupported Id type '{}' for path ",
          indexedObjectType.getGraphManager().getStandardIdFieldName());
      return Collections.emptySet();
    }
    // The owner link is built with ItemLink.from and the owner's kind, while the element and last
    // links use ItemLink.to.
    links.add(ItemLink.from(
        indexedObjectType.getGraphManager().getURI4Delete(ownerKind, ownerIdValue),
        "eno:path:owner"));

    // Copies the lazily filtered element links now, so elements whose chosen id is null or empty
    // are dropped at this point.
    links.addAll(getElementURIs());

    // The last-element link is added only when lastPID is set. Its object type comes from
    // getLastObjectType and can be null if no element has that physical id.
    if (!Strings.isNullOrEmpty(lastPID)) {
      links.add(ItemLink.to(
          getLastPIDURI(),
          "eno:path:last"));
    }

    return links.build();
  }

  private Iterable<ItemLink> getElementURIs() {
    // Repeats the id-kind check of getLinks, so this method also returns an empty set on its own
    // for other kinds.
    if (indexedObjectType.getGraphManager().getStandardIdFieldName() != IdFieldName.ID
        & indexedObjectType.getGraphManager().getStandardIdFieldName() != IdFieldName.PHYSICAL_ID) {
      PathImpl.logger.warn("Unsupported Id type '{}' for path ",
          indexedObjectType.getGraphManager().getStandardIdFieldName());
      return Collections.emptySet();
    }
    final CvPathInGraph pathInGraph = indexedObjectType.getGraphManager().getCvPathInGraph();
    final CVGraphManager cvGraphManager = indexedObjectType.getGraphManager();
    // Each element maps to a link named by the CvPathInGraph element link name and pointing at the
    // element's id of the standard kind. A null or empty id yields null, which the notNull filter
    // removes. Both steps run lazily on each iteration, and plmIds must not be null.
    return Iterables.filter(Iterables.transform(plmIds, new Function<PLMId, ItemLink>() {
      @Override
      public ItemLink apply(PLMId plmId) {
        String role = pathInGraph.getElementLinkName(PathImpl.this, plmId);
        String pointerId = null;
        if (cvGraphManager.getStandardIdFieldName() == IdFieldName.ID) {
          pointerId = plmId.getId();
        } else if (cvGraphManager.getStandardIdFieldName() == IdFieldName.PHYSICAL_ID) {
          pointerId = plmId.getPhysicalId();
        } else if (cvGraphManager.getStandardIdFieldName() == IdFieldName.LOGICAL_ID) {
          pointerId = plmId.getLogicalId();
        } else if (cvGraphManager.getStandardIdFieldName() == IdFieldName.MAJOR_ID) {
          pointerId = plmId.getMajorId();
        }

        if (Strings.isNullOrEmpty(pointerId)) {
          return null;
        }
        return ItemLink.to(cvGraphManager.getURI4Delete(plmId.getObjectType(), pointerId), role);
      }
    }), Predicates.notNull());
  }

  /**
   * Returns null without lastPID. Otherwise lastPID goes into the URI unchanged, whatever the
   * standard id field is, with the type looked up by physical id.
   */
  private String getLastPIDURI() {
    if (Strings.isNullOrEmpty(lastPID)) {
      return null;
    }
    return indexedObjectType.getGraphManager().getURI4Delete(getLastObjectType(), lastPID);
  }

  @Override
  public String getName() {
    return pathType;
  }

  @Override
  public Collection<PLMId> getTargetObjectRefs() {
    return plmIds;
  }

  @Override
  public String getLastPID() {
    return lastPID;
  }

  @Override
  public String getLastRole() {
    return lastRole;
  }

  @Override
  public String getRole() {
    return role;
  }

  @Override
  public String getRoleSemantics() {
    return roleSemantics;
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public ObjectType getLastObjectType() {
    // lastPID is compared only with element physical ids. The first matching element wins, and
    // null means either no match or no lastPID.
    if (Strings.isNullOrEmpty(lastPID))
      return null;
    for (PLMId ref : getTargetObjectRefs()) {
      if (lastPID.equals(ref.getPhysicalId())) {
        return ref.getObjectType();
      }
    }
    return null;
  }

  @Override
  public String getOwnerName() {
    return ownerName;
  }

  @Override
  public String getOwnerType() {
    return ownerType;
  }

  @Override
  public ENOVIADateTime getOwnerModified() {
    // Returns the modified date given to the constructor, which the PathContainer constructor
    // fills from the container's owner-modified date.
    return getModified();
  }

  @Override
  public String getOwnerPhysicalId() {
    return ownerPhysicalId;
  }

  @Override
  public String getOwnerId() {
    return ownerId;
  }

  @Override
  public ObjectType getOwnerKind() {
    return ownerKind;
  }

  @Override
  public Map<String, List<String>> getMoMetas() {
    // Returns the inherited metas map itself, not a copy.
    return this.moMetas;
  }

  @Override
  public String toString() {
    // ownerType and ownerKind are left out. Joiner throws NullPointerException if plmIds is null
    // or holds a null element.
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append("id: ").append(this.id);
    sb.append(",pathType: ").append(this.pathType);
    sb.append(",ownerId: ").append(getOwnerId());
    sb.append(",ownerPhysicalId: ").append(getOwnerPhysicalId());
    sb.append(",ownerName: ").append(this.ownerName);
    sb.append(",role: ").append(this.role);
    sb.append(",roleSemantics: ").append(this.roleSemantics);
    sb.append(",lastPID: ").append(this.lastPID);
    sb.append(",lastRole: ").append(this.lastRole);
    sb.append(",source: ").append(this.source);
    sb.append(",plmIds: ").append("[");
    Joiner.on(',').appendTo(sb, this.plmIds);
    sb.append("]}");
    return sb.toString();
  }

}
