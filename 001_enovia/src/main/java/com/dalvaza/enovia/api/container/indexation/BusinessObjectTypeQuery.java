package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.builder.BusinessObjectTypeQueryBuilder;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;

import java.util.Collection;

/**
 * Type query for business objects that adds file indexation settings, whether child types are
 * included, and path sub-queries.
 */
public interface BusinessObjectTypeQuery extends TypeQuery<BusinessObjectType> {
  FileIndexationMode getFileIndexationMode();
  BasicFileFilter getFileFilter();

  boolean isIndexChildrenTypes();

  Collection<PathQuery> getPathSubQueries();

  /**
   * @return the link sub-queries run for each object of this query (empty when none)
   */
  Collection<LinkQuery> getLinkSubQueries();

  BusinessObjectTypeQueryBuilder copyBuilder();
}
