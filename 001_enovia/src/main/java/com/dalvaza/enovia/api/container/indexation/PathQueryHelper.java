/*
 * Resolves a path type by name within a data model and wraps it in a PathQuery with fixed
 * defaults. newPathQuery looks the name up first, so a null or unknown name fails before any query
 * is created. The returned anonymous query gives back the caller's selectables and where clause as
 * passed, reads the date-time parser from the data model, and asks the graph manager for the
 * identifier field. Its other methods return empty collections or false.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.indexation.impl.TypeQueryImpl;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class PathQueryHelper {
  private PathQueryHelper() {
  }

  /**
   * Matches a path type by its bare name or, when it has an owner, also by "Owner.name". For
   * example, a path "rev" owned by "Part" matches both "rev" and "Part.rev". A null path never
   * matches.
   */
  private static final class PathNamePredicate implements Predicate<PathType> {
    private final String name;
    
    public PathNamePredicate(final String name) {
      this.name = name;
    }
    
    @Override
    public boolean apply(final PathType path) {
      if(path == null) {
        return false;
      } else if(path.getOwner() == null) {
        return this.name.equals(path.getName());
      } else {
        return this.name.equals(path.getName()) || this.name.equals(path.getOwner().getName() + '.' + path.getName());
      }
    }
  };

  private static PathType getPathType(final String name, final DataModel dataModel) {
    // Checked here because the predicate calls name.equals and would fail on a null name.
    Preconditions.checkArgument(name!=null, "A pathtype name must be provided");
    PathType pathType = CollectionUtils.find(dataModel.getPathTypes(), new PathNamePredicate(name), null);
    // find is given null as its default, so a null result means no path type matched.
    if(pathType==null) {
      throw new NoSuchElementException("PathType '" + name + "' does not exist");
    } else {
      return pathType;
    }
  }
  
  /**
   * Resolve a given pathType
   */
  public static PathQuery newPathQuery(final String pathTypeName, final Collection<Selectable> selectables, final String whereClause, final DataModel dataModel, final CVGraphManager<?> graphManager) {
    final PathType pathType = getPathType(pathTypeName, dataModel);
    return new PathQuery() {
      @Override
      public Collection<String> getTypeIds() {
        return Collections.emptySet();
      }

      @Override
      public String getName() {
        return pathTypeName;
      }

      // Passes this query's CV type names, which are always empty, to the shared helper.
      @Override
      public Collection<String> getCVTypeNames(String cbNameStr) {
        return TypeQueryImpl.AllCVTypeNamesById.getCVTypeNames(getAllCVTypeNames(), cbNameStr);
      }

      @Override
      public Collection<String> getAllCVTypeNames() {
        return Collections.emptySet();
      }

      @Override
      public Collection<PathType> getSourceTypes() {
        return Collections.singleton(pathType);
      }

      @Override
      public Collection<Selectable> getSelectables() {
        return selectables;
      }

      @Override
      public Collection<CodeField> getPrograms() {
        return Collections.emptySet();
      }

      @Override
      public PathType getRef() {
        return pathType;
      }

      @Override
      public String getWhereClause() {
        return whereClause;
      }

      @Override
      public Collection<ManageTimestamp> getTimestamp() {
        return Collections.emptyList();
      }

      @Override
      public CVGraphManager<?> getGraphManager() {
        return graphManager;
      }

      // Read from the data model on each call rather than captured when the query is built.
      @Override
      public ENOVIADateTimeFactory getENOVIADateTimeParser() {
        return dataModel.getENOVIADateTimeParser();
      }

      @Override
      public boolean isSorted() {
        return false;
      }

      @Override
      public boolean isPreserveEmptyValues() {
        return false;
      }

      @Override
      public boolean isIndexAllAttributes() {
        return false;
      }

      @Override
      public List<StepInDateRange> getStepInDateRanges() {
        return Collections.emptyList();
      }

      // Asked of the graph manager on each call, so graphManager must be non-null by then.
      @Override
      public IdFieldName getIdentifier() {
        return graphManager.getStandardIdFieldName();
      }
    };
  }
}
