/*
 * Represents one link attached to an owner object and exposes it as a flat key/value item for
 * indexing. The second constructor copies each getter of a LinkContainer into the first. getValues
 * maps the fixed keys to this link's fields and passes any other key to the superclass;
 * getFirstValue, containsKey and getKeys are all built on that lookup. getLinks turns the owner's
 * kind and id into the single outgoing owner link, using whichever id field the graph manager
 * names as standard. The owner's modification date is stored as the object's own modified date, so
 * getOwnerModified and getModified return the same value.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObject;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.LinkEnovia;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.ItemDirectives;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The type parameters bind the object type to LinkType and the indexed type to LinkQuery, which
 * getObjectTypeInternal and getLinks read through indexedObjectType.
 */
public class LinkImpl extends AbstractMatrixObject<LinkType, LinkQuery> implements LinkEnovia {

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(LinkImpl.class);

  /**
   * Holds the container's name, so getName() and the "linkType" key return the same string.
   */
  private final String linkType;
  private final String ownerId;
  private final String ownerPhysicalId;
  private final String ownerName;
  private final String ownerType;
  private final ObjectType ownerKind;
  private final String uri;
  private final String service;
  private final String appdata;

  /**
   * These keys are answered from this class's own fields; getKeys adds them to the superclass
   * keys, and "source" reads the inherited source field.
   */
  final static String ID_KEY = "id";
  final static String LINKTYPE_KEY = "linkType";
  final static String OWNERID_KEY = "ownerId";
  final static String OWNERPHYSICALID_KEY = "ownerPhysicalId";
  final static String OWNERNAME_KEY = "ownerName";
  final static String OWNERTYPE_KEY = "ownerType";
  final static String URI_KEY = "uri";
  final static String SERVICE_KEY = "service";
  final static String APPDATA_KEY = "appdata";
  final static String SOURCE_KEY = "source";

  public LinkImpl(final String id, final String linkType, final String ownerId, final String ownerPhysicalId,
                  final String ownerName, final String ownerType, final ObjectType ownerKind, final ENOVIADateTime ownerModified,
                  final String uri, final String service, final String appdata, final String source, final Map<String, List<String>> moMetas,
                  final LinkQuery indexType) throws InvalidDataModelType {
    // ownerModified goes into the superclass's modified slot and source into its source slot; name
    // and the other slots are null and the file-container set is empty.
    super(id, null, null, null, ownerModified, source, null, moMetas, indexType, null, Collections.<FileContainer>emptySet(), null);
    this.linkType = linkType;
    this.ownerId = ownerId;
    this.ownerPhysicalId = ownerPhysicalId;
    this.ownerName = ownerName;
    this.ownerType = ownerType;
    this.ownerKind = ownerKind;
    this.uri = uri;
    this.service = service;
    this.appdata = appdata;
  }

  /**
   * The container's getName() becomes linkType, and ref becomes the indexed type passed to the
   * superclass.
   */
  public LinkImpl(final LinkQuery ref, final LinkContainer linkContainer) throws InvalidDataModelType {
    this(linkContainer.getId(),
            linkContainer.getName(),
            linkContainer.getOwnerId(),
            linkContainer.getOwnerPhysicalId(),
            linkContainer.getOwnerName(),
            linkContainer.getOwnerType(),
            linkContainer.getOwnerKind(),
            linkContainer.getOwnerModified(),
            linkContainer.getUri(),
            linkContainer.getService(),
            linkContainer.getAppdata(),
            linkContainer.getSource(),
            linkContainer.getMetas(),
            ref);
  }

  //Should be always getIndexedObjectType().getRef()
  @Override
  protected LinkType getObjectTypeInternal(final Map<String, List<String>> allowedValues) {
    // The outer test keeps the normal path to a single check; the inner branches only pick the
    // message, either no indexed type or an indexed type with no reference type.
    if (this.indexedObjectType == null || indexedObjectType.getRef() == null) {
      if (this.indexedObjectType == null) {
        throw new IllegalStateException("Object of type '" + this.getClass().getSimpleName() + "' with id '" + this.getId() + "' has no indexedType");
      } else if (indexedObjectType.getRef() == null) {
        throw new IllegalStateException("Object of type '" + this.getClass().getSimpleName() + "' with id '" + this.getId() + "' has an indexedType '"
                + this.indexedObjectType.getName() + "' with no reference types");
      }
    }
    // allowedValues is not read; the result depends only on the indexed type's reference.
    return this.indexedObjectType.getRef();
  }

  @Override
  public Collection<String> getKeys() {
    // A set removes duplicates when the superclass already reports one of the fixed keys.
    final Set<String> keys = Sets.newHashSet();
    keys.addAll(super.getKeys());
    keys.addAll(ImmutableList.of(ID_KEY, LINKTYPE_KEY, OWNERID_KEY, OWNERPHYSICALID_KEY, OWNERNAME_KEY, OWNERTYPE_KEY,
            URI_KEY, SERVICE_KEY, APPDATA_KEY, SOURCE_KEY));
    return keys;
  }

  @Override
  public Optional<String> getFirstValue(final String key) {
    // Only the first element is used; for example, a uri of "" gives an empty collection, so the
    // result is absent.
    final Iterator<String> values = getValues(key).iterator();
    if (values.hasNext()) {
      // fromNullable keeps a null first element from the superclass lookup from throwing; it
      // becomes absent instead.
      return Optional.fromNullable(values.next());
    } else {
      return Optional.<String>absent();
    }
  }

  /**
   * Null and "" both map to an empty collection, so such fields count as missing for getFirstValue
   * and containsKey.
   */
  private static final Collection<String> nullOrEmptySingleton(final String value) {
    if (Strings.isNullOrEmpty(value)) {
      return Collections.emptySet();
    } else {
      return Collections.singleton(value);
    }
  }

  @Override
  public Iterable<String> getValues(final String key) {
    final Iterable<String> ret;
    // A switch on a String throws NullPointerException for a null key, so callers must pass a
    // non-null key.
    switch (key) {
      case ID_KEY:
        ret = nullOrEmptySingleton(getId());
        break;
      case LINKTYPE_KEY:
        ret = nullOrEmptySingleton(linkType);
        break;
      case OWNERID_KEY:
        ret = nullOrEmptySingleton(ownerId);
        break;
      case OWNERPHYSICALID_KEY:
        ret = nullOrEmptySingleton(ownerPhysicalId);
        break;
      case OWNERNAME_KEY:
        ret = nullOrEmptySingleton(ownerName);
        break;
      case OWNERTYPE_KEY:
        ret = nullOrEmptySingleton(ownerType);
        break;
      case URI_KEY:
        ret = nullOrEmptySingleton(uri);
        break;
      case SERVICE_KEY:
        ret = nullOrEmptySingleton(service);
        break;
      case APPDATA_KEY:
        ret = nullOrEmptySingleton(appdata);
        break;
      case SOURCE_KEY:
        ret = nullOrEmptySingleton(source);
        break;
      default:
        // Any key outside the fixed set, such as a metadata name, is resolved by the superclass.
        ret = super.getValues(key);
    }
    return ret;
  }

  @Override
  public boolean containsKey(final String key) {
    // A key listed by getKeys still gives false here when its field is null or empty.
    return getFirstValue(key).isPresent();
  }

  @Override
  public Iterable<BinaryContainer> getBinaryContainers() {
    // A link carries no binaries; addBinaryContainers below discards what it receives.
    return Collections.emptyList();
  }

  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public String getPhysicalId() {
    // Physical, logical and majorid ids are null for a link, so its identity is exposed through
    // getId only.
    return null;
  }


  @Override
  public String getLogicalId() {
    return null;
  }

  @Override
  public String getMajoridId() {
    return null;
  }

  @Override
  public void addBinaryContainers(final BinaryContainer binaryContainer) {
  }

  @Override
  public EnumMap<ItemDirectives, String> getDirectives() {
    // A new empty map is built on each call, so changes a caller makes to it are not shared.
    return new EnumMap<ItemDirectives, String>(ItemDirectives.class);
  }

  @Override
  public Iterable<ItemLink> getLinks() {
    final ImmutableList.Builder<ItemLink> builder = ImmutableList.builder();
    final String ownerKey;
    // The owner key follows the graph manager's standard id field: ID uses ownerId and PHYSICAL_ID
    // uses ownerPhysicalId.
    if (indexedObjectType.getGraphManager().getStandardIdFieldName() == IdFieldName.ID) {
      ownerKey = getOwnerId();
    } else if (indexedObjectType.getGraphManager().getStandardIdFieldName() == IdFieldName.PHYSICAL_ID) {
      ownerKey = getOwnerPhysicalId();
    } else {
      // For any other id kind a warning is logged and the link reports no links at all.
      logger.warn("Unsupported Id type '{}' for link ", indexedObjectType.getGraphManager().getStandardIdFieldName());
      return Collections.emptySet();
    }
    // The owner URI is built from ownerKind and the chosen key and is tagged with the
    // "eno:link:owner" relation.
    builder.add(ItemLink.from(indexedObjectType.getGraphManager().getURI4Delete(ownerKind, ownerKey), "eno:link:owner"));

    return builder.build();
  }

  @Override
  public String getName() {
    return linkType;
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
    // The owner's modification date was passed to the superclass as modified.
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
    return moMetas;
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public String getService() {
    return service;
  }

  @Override
  public String getAppdata() {
    return appdata;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // ownerType and source are not included in this text.
    builder.append("{id: ").append(id);
    builder.append(",linkType: ").append(linkType);
    builder.append(",ownerId: ").append(getOwnerId());
    builder.append(",ownerPhysicalId: ").append(getOwnerPhysicalId());
    builder.append(",ownerName: ").append(ownerName);
    builder.append(",uri: ").append(uri);
    builder.append(",service: ").append(service);
    builder.append(",appdata: ").append(appdata);
    builder.append('}');
    return builder.toString();
  }
}
