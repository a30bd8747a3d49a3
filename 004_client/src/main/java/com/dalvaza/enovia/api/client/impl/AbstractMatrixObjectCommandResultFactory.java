/*
 * Abstract source of CommandResult objects for business-object and relationship type queries, each
 * bounded by a limit, with subclasses deciding how results are produced. markAsClosed takes a
 * result of any element type that has been closed. cancel takes no argument, so it applies to the
 * factory as a whole rather than to a single result.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;

public abstract class AbstractMatrixObjectCommandResultFactory {

  public abstract CommandResult<BusinessObject> getBusinessObjects(final BusinessObjectTypeQuery query,
                                                                   final String pattern, final String type,
                                                                   final int limit);

  public abstract CommandResult<Relationship> getRelationships(final RelationshipTypeQuery query,
                                                               final String type, final String relationship,
                                                               final int limit);

  public abstract <R> void markAsClosed(CommandResult<R> closedCommandResult);

  public abstract void cancel();

}
