/*
 * Stores event counts per tenant key and sums them for a total.
 */
package com.dalvaza.enovia.api.container;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EventsGlobalStatus {

  private final Map<String, Long> eventCount = new HashMap<>();

  public EventsGlobalStatus() {}

  public EventsGlobalStatus(final Map<String, Long> counters) {
    // Entries are copied, so later edits to the caller's map don't appear here.
    eventCount.putAll(counters);
  }

  public long getNbEvents() {
    long nbEvents = 0L;
    for (final Iterator<Long> it = eventCount.values().iterator(); it.hasNext();) {
      nbEvents += it.next().longValue();
    }
    return nbEvents;
  }

  public int getNbTenants() {
    return eventCount.size();
  }

  public Map<String, Long> entries() {
    // Returns the live map, so caller changes alter later totals.
    return eventCount;
  }
}
