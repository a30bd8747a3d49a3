/*
 * A numbered batch of object identifiers belonging to one ProcessingQuery, which handles the
 * bundle's logging, connection factory, error and halt state. process sorts the identifiers by
 * which ids are present and calls the query's processIds twice, first with plain ids and then with
 * physical ids. It marks the bundle processed afterwards even on failure, so the query can track
 * outstanding bundles.
 */
package com.dalvaza.enovia.api.client.impl.pipeline;

import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class IdBundle
{
  private final int identifier;
  private final ProcessingQuery<?, ?> readyQuery;
  private final Collection<ObjectIdentifiers> ids;

  public IdBundle(int identifier, ProcessingQuery<?, ?> readyQuery, Collection<ObjectIdentifiers> ids)
  {
    this.identifier = identifier;
    this.readyQuery = readyQuery;
    this.ids = ids;
  }

  public final ObjectType getKind()
  {
    return this.readyQuery.getKind();
  }

  public final void logDebug(String messagePattern, Object... params)
  {
    this.readyQuery.logDebug(messagePattern, params);
  }

  public final void logInfo(String messagePattern, Object... params)
  {
    this.readyQuery.logInfo(messagePattern, params);
  }

  public final void logVerbose(String messagePattern, Object... params)
  {
    this.readyQuery.logVerbose(messagePattern, params);
  }

  public final AbstractEnoviaConnectionFactory getConnectionFactory()
  {
    return this.readyQuery.getConnectionFactory();
  }

  public void process(SafeContext context)
  {
    Map<String, String> idsWithPhysicalIds = Maps.newHashMapWithExpectedSize(this.ids.size());
    Collection<String> physicalIds = Lists.newArrayList();
    Collection<String> dsIds = Lists.newArrayList();
    // Sorting rules: only a physical id goes to physicalIds, only an id goes to dsIds, both go
    // into the map as id to physical id, and neither is dropped; for example (A, none), (none, P)
    // and (B, Q) give dsIds [A], physicalIds [P] and map {B=Q}.
    for (ObjectIdentifiers identifiers : this.ids)
    {
      if (Strings.isNullOrEmpty(identifiers.getId())) {
        if (!Strings.isNullOrEmpty(identifiers.getPhysicalId())) 
          physicalIds.add(identifiers.getPhysicalId());
      }else if (Strings.isNullOrEmpty(identifiers.getPhysicalId()))
        dsIds.add(identifiers.getId());
      else 
        idsWithPhysicalIds.put(identifiers.getId(), identifiers.getPhysicalId());
     
       
    }
    try
    {
      List<String> idList = Lists.newArrayListWithExpectedSize(idsWithPhysicalIds.size());
      // First pass lists ids that have physical ids, then id-only ones; with the example above
      // this is [B, A].
      Iterables.addAll(idList, Iterables.concat(new Iterable[] { idsWithPhysicalIds.keySet(), dsIds }));
      this.readyQuery.processIds(context, idsWithPhysicalIds, idList);
      List<String> physicalIdList = Lists.newArrayListWithExpectedSize(idsWithPhysicalIds.size());
      // Second pass lists the mapped physical ids, then physical-id-only ones, here [Q, P]; the
      // same map is passed both times.
      Iterables.addAll(physicalIdList, Iterables.concat(new Iterable[] { idsWithPhysicalIds.values(), physicalIds }));
      this.readyQuery.processIds(context, idsWithPhysicalIds, physicalIdList);
    }
    finally
    {
      // Runs even when processIds throws, so the query never waits on a failed bundle; the
      // exception still reaches the caller, which records it.
      this.readyQuery.markProcessed(this);
    }
  }

  public int getIdentifier()
  {
    return identifier;
  }

  public void setError(Exception error)
  {
    this.readyQuery.setError(error);
  }

  public boolean hasError()
  {
    return this.readyQuery.hasError();
  }

  public boolean isHalted()
  {
    return this.readyQuery.isHalted();
  }
}
