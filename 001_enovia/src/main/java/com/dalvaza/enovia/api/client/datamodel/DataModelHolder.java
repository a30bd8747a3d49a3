/*
 * Snapshot of a whole data model as plain holder objects: attributes, dimensions, business object
 * types, relationships, interfaces, path types, pages, and the date-time format used by their
 * modification stamps. It is built either from given collections or by converting a container
 * DataModel with the holder function of each element kind. Unless the source model supplies one,
 * the latest modification stamp is computed from the parts on first request and then cached. Pages
 * added through addPage or addPages before that first request count toward it; pages added later
 * do not.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.AttributeImpl;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DimensionImpl;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.InterfaceTypeImpl;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.papi.enovia.commons.ctx.ComparableVersion;
import com.dalvaza.papi.enovia.commons.ctx.HasVersion;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class DataModelHolder implements HasVersion {

  private final Collection<AttributeHolder> attributes;
  private final Collection<DimensionHolder> dimensions;
  private final Collection<RelationshipHolder> relationships;
  private final Collection<TypeHolder> types;
  private final Collection<InterfaceHolder> interfaces;
  private final Collection<PathTypeHolder> pathTypes;
  private final String enoviaDateTimeFormat;
  private final Collection<PageHolder> pages;
  /**
   * Original date-time text of the newest change; null means it has not been computed yet, and
   * getLastModified fills it lazily.
   */
  private String lastModified;

  public DataModelHolder(
    final Collection<AttributeHolder> attributes,
    final Collection<DimensionHolder> dimensions,
    final Collection<TypeHolder> types,
    final Collection<RelationshipHolder> relationships,
    final Collection<InterfaceHolder> interfaces,
    final Collection<PathTypeHolder> pathTypes,
    final String enoviaDateTimeFormat,
    final Collection<PageHolder> pages) {
    // Null attribute, type, relationship, interface or page collections are rejected here with
    // IllegalArgumentException.
    Preconditions.checkArgument(attributes != null, "attributes    must be defined");
    Preconditions.checkArgument(attributes != null, "dimensions    must be defined");
    Preconditions.checkArgument(types != null, "types         must be defined");
    Preconditions.checkArgument(relationships != null, "relationships must be defined");
    Preconditions.checkArgument(interfaces != null, "interfaces    must be defined");
    Preconditions.checkArgument(pages != null, "pages         must be defined");

    this.attributes = attributes;
    this.dimensions = dimensions;
    this.types = types;
    this.relationships = relationships;
    this.interfaces = interfaces;
    this.pathTypes = pathTypes;
    this.enoviaDateTimeFormat = enoviaDateTimeFormat;
    this.pages = pages;

    // Starts uncomputed, so the first getLastModified call derives the stamp from the parts.
    this.lastModified = null;
  }

  /**
   * Version reported through getVersion by every holder of this class.
   */
  public static ComparableVersion currentVersion() {
    return ComparableVersion.VERSION_3;
  }

  @Override
  public ComparableVersion getVersion() {
    return currentVersion();
  }

  public DataModelHolder(final DataModel model) {
    // Collections2.transform returns live views over the model's maps that convert on each access;
    // the other collections below are copied into new lists.
    this.dimensions = Collections2.transform(model.getDimensions().values(), DimensionImpl.ToDimensionHolder);
    this.attributes = Collections2.transform(model.getAttributes().values(), AttributeImpl.ToAttributeHolder);
    this.types = Lists.newArrayListWithCapacity(model.getTypes().size());
    Iterables.addAll(this.types, Iterables.transform(model.getTypes(), BusinessObjectType.ToTypeHolder));
    this.relationships = Lists.newArrayListWithCapacity(model.getRelationships().size());
    Iterables.addAll(this.relationships, Iterables.transform(model.getRelationships(), RelationshipType.ToRelationshipHolder));
    this.interfaces = Lists.newArrayListWithCapacity(model.getInterfaces().size());
    Iterables.addAll(this.interfaces, Iterables.transform(model.getInterfaces(), InterfaceTypeImpl.ToInterfaceHolder));
    this.pathTypes = Lists.newArrayListWithCapacity(model.getPathTypes().size());
    Iterables.addAll(this.pathTypes, Iterables.transform(model.getPathTypes(), PathType.ToPathTypeHolder));
    // A new mutable list, so addPage and addPages can append to it.
    this.pages = Lists.newArrayList(model.getPageHolder());
    this.enoviaDateTimeFormat = model.getENOVIADateTimeParser().getEnoviaDateTimeFormat();
    // Uses the model's own stamp when present; otherwise it is left null and computed from the
    // parts later.
    this.lastModified = model.getLastModified() != null ? model.getLastModified().getOriginalDateTime() : null;
  }

  public Collection<AttributeHolder> getAttributes() {
    return attributes;
  }

  public Collection<DimensionHolder> getDimensions() {
    return dimensions;
  }

  public Collection<TypeHolder> getTypes() {
    return types;
  }

  public Collection<RelationshipHolder> getRelationships() {
    return relationships;
  }

  public Collection<InterfaceHolder> getInterfaces() {
    return interfaces;
  }

  public Collection<PathTypeHolder> getPathTypes() {
    return pathTypes;
  }

  public String getEnoviaDateTimeFormat() {
    return enoviaDateTimeFormat;
  }

  /**
   * Appends to the pages collection; for a holder built by the first constructor, the caller's
   * collection must be modifiable.
   */
  public void addPages(Iterable<PageHolder> pages) {
    Iterables.addAll(this.pages, pages);
  }

  public void addPage(final PageHolder page) {
    this.pages.add(page);
  }

  public Collection<PageHolder> getPages() {
    return pages;
  }

  /**
   * The unlocked test skips locking once a value exists, and the second test inside the lock keeps
   * two first callers from both computing it. A model with no stamps yields null, so the
   * computation repeats on each call.
   */
  public String getLastModified(ENOVIADateTimeFactory factory) {
    if (lastModified == null) {
      synchronized (this) {
        if (lastModified == null) {
          lastModified = computeLastModified(factory);
        }
      }
    }
    return lastModified;
  }

  /**
   * Gathers the stamps of attributes, types, relationships, pages and interfaces; path types and
   * dimensions are not scanned.
   */
  private String computeLastModified(ENOVIADateTimeFactory factory) {
    Stream<String> streamAttributes = attributes.parallelStream().map(AttributeHolder::getModified);
    Stream<String> streamTypes = types.parallelStream().map(TypeHolder::getModified);
    Stream<String> streamRelationships = relationships.parallelStream().map(RelationshipHolder::getModified);
    Stream<String> streamInterface = interfaces.parallelStream().map(InterfaceHolder::getModified);

    Stream<String> streamPages = pages.parallelStream().map(PageHolder::getModified);
    Stream<String> streamAll = Stream.concat(
      streamAttributes, Stream.concat(streamTypes, Stream.concat(streamRelationships, Stream.concat(streamPages, streamInterface))));
    // Null stamps are dropped, and equal strings are parsed only once.
    streamAll = streamAll.filter(Objects::nonNull).distinct();

    // Each string is parsed with the given factory, and the greatest value by ENOVIADateTime
    // ordering wins; of two stamps, the later one is returned in its original text form. With no
    // stamps left, the result is null.
    Optional<ENOVIADateTime> last = streamAll.map(date -> factory.parseFromEnoviaString(date)).max(ENOVIADateTime::compareTo);
    if (last.isPresent()) {
      return last.get().getOriginalDateTime();
    }
    return null;
  }

}
