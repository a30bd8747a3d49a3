/*
 * A query over path types that also exposes the name of its identifier field.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.impl.PathType;

public interface PathQuery extends TypeQuery<PathType> {
  IdFieldName getIdentifier();
}
