/*
 * Models a relationship instance as a matrix object that also carries its path containers.
 * Endpoint ids are read from the source metas by fixed keys such as "from.id". When a key is
 * absent, getRawSourceMetas falls back to the indexed type's selectable of that name and reads the
 * first of its target metas that has a value.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObject;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.HasPathContainer;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Relationship
    extends
      AbstractMatrixObject<RelationshipType, RelationshipTypeQuery>
    implements
      HasPathContainer {

  /**
   * Held as passed to the constructor and returned by getPaths without copying.
   */
  protected final Collection<PathContainer> paths;

  public Relationship(String id, String physicalId, String logicalId, String majorId,
      ENOVIADateTime modified, String source, String version, final Map<String, List<String>> metas,
      final Collection<PathContainer> paths, final RelationshipTypeQuery indexedObjectType,
      EnoviaServerVersion serverVersion, Throwable currentError) throws InvalidDataModelType {
    super(id, physicalId, logicalId, majorId, modified, source, version, metas, indexedObjectType,
        serverVersion, Collections.emptyList(), currentError);
    this.paths = paths;
  }

  /**
   * Form with the nested relationships after the paths. Every caller passes an empty collection,
   * and they are not kept.
   */
  public Relationship(String id, String physicalId, String logicalId, String majorId,
      ENOVIADateTime modified, String source, String version, final Map<String, List<String>> metas,
      final Collection<PathContainer> paths, final Collection<Relationship> relationships,
      final RelationshipTypeQuery indexedObjectType,
      EnoviaServerVersion serverVersion, Throwable currentError) throws InvalidDataModelType {
    this(id, physicalId, logicalId, majorId, modified, source, version, metas, paths, indexedObjectType, serverVersion, currentError);
  }

  public Iterable<String> getFromIds() {
    return getRawSourceMetas("from.id");
  }

  public Iterable<String> getToIds() {
    return getRawSourceMetas("to.id");
  }

  public Iterable<String> getFromPhysicalIds() {
    return getRawSourceMetas("from.physicalid");
  }

  public Iterable<String> getToPhysicalIds() {
    return getRawSourceMetas("to.physicalid");
  }

  public Iterable<String> getFromRelIds() {
    return getRawSourceMetas("fromrel.id");
  }

  public Iterable<String> getToRelIds() {
    return getRawSourceMetas("torel.id");
  }

  public Iterable<String> getFromRelPhysicalIds() {
    return getRawSourceMetas("fromrel.physicalid");
  }

  public Iterable<String> getToRelPhysicalIds() {
    return getRawSourceMetas("torel.physicalid");
  }

  private Iterable<String> getRawSourceMetas(final String key) {
    // Fallback: scan the selectables whose name equals the key. The first such selectable with no
    // target metas ends the search with an empty list; otherwise the first target meta name that
    // containsKey accepts supplies the values. E.g. "to.id" is missing, and selectable "to.id" has
    // target meta "toid" with values, so the values of "toid" are returned.
    if (!containsStringKey(key)) {
      for (Selectable s : getIndexedObjectType().getSelectables()) {
        if (key.equals(s.getName())) {
          if (s.getTargetMetas() == null || Iterables.isEmpty(s.getTargetMetas())) {
            return Collections.emptyList();
          }
          for (MetaDefinition m : s.getTargetMetas()) {
            if (StringUtils.isNotEmpty(m.getName()) && containsKey(m.getName())) {
              return getValues(m.getName());
            }
          }
        }
      }
      return Collections.emptyList();
    }

    // Copies the values into an immutable list. ImmutableList throws NullPointerException on a
    // null element.
    return ImmutableList.<String> builder().addAll(moMetas.get(key)).build();

  }

  private boolean containsStringKey(String string) {
    // A key mapped to an empty list counts as absent, which sends getRawSourceMetas to the
    // selectable fallback.
    return moMetas.containsKey(string) && !Iterables.isEmpty(moMetas.get(string));
  }

  /**
   * @see com.dalvaza.enovia.api.container.HasPathContainer#getPaths()
   */
  @Override
  public Collection<PathContainer> getPaths() {
    return paths;
  }

}
