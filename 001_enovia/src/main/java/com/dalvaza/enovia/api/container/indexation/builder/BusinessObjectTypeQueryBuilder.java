/*
 * Fluent builder for business object type queries. It inherits every common setter from
 * TypeQueryBuilder, with this interface as the returned builder type, so calls chain freely
 * between inherited and local setters. Locally it adds path sub-queries, the file indexation mode,
 * the file filter and the child-type flag, and it ends with build().
 */
package com.dalvaza.enovia.api.container.indexation.builder;

import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;

import java.util.Collection;

public interface BusinessObjectTypeQueryBuilder extends TypeQueryBuilder<BusinessObjectType, BusinessObjectTypeQuery, BusinessObjectTypeQueryBuilder> {

    BusinessObjectTypeQueryBuilder withPathSubQueries(Collection<PathQuery> pathSubQueries);

    BusinessObjectTypeQueryBuilder withFileIndexationMode(FileIndexationMode fileIndexationMode);

    BusinessObjectTypeQueryBuilder withFileFilter(BasicFileFilter fileFilter);

    BusinessObjectTypeQueryBuilder withIsIndexChildrenTypes(boolean isIndexChildrenTypes);

    /**
     * Narrows the result to BusinessObjectTypeQuery; the generic parent declares no build method
     * of its own.
     */
    BusinessObjectTypeQuery build();
}
