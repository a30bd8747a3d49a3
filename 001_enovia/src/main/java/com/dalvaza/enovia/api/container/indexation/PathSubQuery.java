/*
 * An immutable holder for a named path sub-query: its name, CV type names, source path types and
 * reference path type.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collection;

public class PathSubQuery implements HasName {
  private final String name;
  private final Collection<String> allCVTypeNames;
  private final Collection<PathType> sourceTypes;
  private final PathType ref;

  /**
   * The name must be non-empty and ref non-null, otherwise IllegalArgumentException is thrown. The
   * two collections pass through CollectionUtils.orEmptyCollection instead of being stored raw,
   * and the getters return them as stored, with no copy.
   */
  public PathSubQuery(final String name, final Collection<String> allCVTypeNames, final Collection<PathType> sourceTypes, final PathType ref) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Pathtype name must be provided");
    Preconditions.checkArgument(ref!=null, "Pathtype reference");

    this.name = name;
    this.allCVTypeNames = CollectionUtils.orEmptyCollection(allCVTypeNames);
    this.sourceTypes = CollectionUtils.orEmptyCollection(sourceTypes);
    this.ref = ref;
  }
  
  @Override
  public String getName() {
    return this.name;
  }

  public Collection<String> getAllCVTypeNames() {
    return allCVTypeNames;
  }

  public Collection<PathType> getSourceTypes() {
    return sourceTypes;
  }

  public PathType getRef() {
    return ref;
  }
}
