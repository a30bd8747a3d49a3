/*
 * Builder contract for path queries; the third generic argument makes inherited steps return this
 * builder type, so withIdentifier, withSubPathQuery and build can chain in one expression.
 */
package com.dalvaza.enovia.api.container.indexation.builder;

import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.PathQuery;

public interface PathTypeQueryBuilder extends TypeQueryBuilder<PathType, PathQuery, PathTypeQueryBuilder> {

    PathTypeQueryBuilder withIdentifier(IdFieldName identifier);

    PathTypeQueryBuilder withSubPathQuery(boolean subPathQuery);

    PathQuery build();
}
