/*
 * Declares the storage contract behind the event monitor. Bus and rel holders are added or
 * updated, and bus and rel physical ids are deleted, each singly or in batches and each tagged
 * with a message id; startTransaction and endTransaction are declared alongside these. The getters
 * read the same kinds of change back for a message id since a given time.
 */
package com.dalvaza.enovia.api.client.impl.eventmonitor;

import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

public interface EventMonitorDb {
	/**
	 * Every method here that changes data returns a boolean. Nothing in this interface defines
	 * what false means, so callers depend on each implementation.
	 */
	boolean startTransaction();

	boolean addBus(String messageId, EnoviaObjectHolder busHolder);

	boolean updateBus(String messageId, EnoviaObjectHolder busHolder);
	
	boolean addBuses(String messageId, Iterable<EnoviaObjectHolder> busHolders);

	boolean updateBuses(String messageId, Iterable<EnoviaObjectHolder> busHolders);
	
	boolean addRel(String messageId, EnoviaObjectHolder busHolder);

	boolean updateRel(String messageId, EnoviaObjectHolder relHolder);
	
	boolean addRels(String messageId, Iterable<EnoviaObjectHolder> relHolders);

	boolean updateRels(String messageId, Iterable<EnoviaObjectHolder> relHolders);

	boolean deleteBus(String messageId, String busPhysicalId);

	boolean deleteBuses(String messageId, Iterable<String> busPhysicalIds);

	boolean deleteRel(String messageId, String relPhysicalId);

	boolean deleteRels(String messageId, Iterable<String> relPhysicalIds);
	
	boolean endTransaction();


	Iterable<EnoviaObjectHolder> getAddedBusesSince(String messageId, DateTimeWrapper since);

	Iterable<EnoviaObjectHolder> getUpdatedBusesSince(String messageId, DateTimeWrapper since);

	Iterable<EnoviaObjectHolder> getAddedRelsSince(String messageId, DateTimeWrapper since);

	Iterable<EnoviaObjectHolder> getUpdatedRelsSince(String messageId, DateTimeWrapper since);

	/**
	 * Deletions come back as bare physical id strings, matching deleteBus and deleteRel, which
	 * take only an id.
	 */
	Iterable<String> getDeletedBusesSince(String messageId, DateTimeWrapper since);

	Iterable<String> getDeletedRelsSince(String messageId, DateTimeWrapper since);
}
