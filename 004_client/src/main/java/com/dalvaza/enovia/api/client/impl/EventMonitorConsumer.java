/*
 * Turns chunks of event-monitor events from an ENOVIA context into stored index changes. The
 * constructor flattens the selects of the business object and relationship type queries and builds
 * two maps from type id to query. shouldRefresh later compares a new query list against those
 * flattened selects. FetchEventProcessor takes each chunk, routes each event by object type and
 * event type, and rebuilds an EnoviaObjectHolder from the event's selects through the type maps.
 * It then writes adds, updates and deletes to the EventMonitorDb under its tenant, and its error
 * flag blocks the commit in done and makes purgeAll return false.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.impl.eventmonitor.EnoviaObjectHolder;
import com.dalvaza.enovia.api.client.impl.eventmonitor.EventMonitorDb;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.MatrixObjectHelper;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;
import matrix.db.ObjectWithSelect;
import matrix.util.MatrixException;

import org.apache.commons.lang.StringUtils;

/**
 * Consume events from a {@link SafeContext} based on an eventMonitorName given in parameter.
 * 
 * The constructor builds the union of the selects of all given queries and indexes the queries by type id.
 * 
 */
public class EventMonitorConsumer {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EventMonitorConsumer.class);

	private final DateTimeWrapper creationDateTime = DateTimeWrapper.now();

	private final EventMonitorDb eventMonitorDb;
	private final SafeContext enoviaConnection;
	private final String eventMonitorName;
	private final EnoviaServerVersion enoviaServerVersion;
	/**
	 * Built from the same connection in the constructor; only
	 * getBusinessObject(EnoviaObjectHolder) uses it, for file lookups.
	 */
	private final FCSHelper fcsHelper;
	private final FcsConfiguration fcsConfiguration;
	/**
	 * Select names from the business object queries, without duplicates and in first-seen order;
	 * shouldRefresh compares new business object queries against them.
	 */
	private final Iterable<String> flatBusSelects;
	private final Iterable<String> flatRelSelects;
	/**
	 * Maps each type id to the query that lists it; an event whose type id is not a key here is
	 * skipped as not indexed.
	 */
	private final Map<String, BusinessObjectTypeQuery> indexedBusinessObjectTypeIndex;
	private final Map<String, RelationshipTypeQuery> indexedRelationshipTypeIndex;

	public EventMonitorConsumer(final EventMonitorDb eventMonitorDb, final SafeContext enoviaConnection, final String eventMonitorName, final Iterable<BusinessObjectTypeQuery> businessObjectTypeQueries, final Iterable<RelationshipTypeQuery> relationshipTypeQueries, final EnoviaServerVersion enoviaServerVersion, final FcsConfiguration fcsConfiguration) {
		this.eventMonitorDb = eventMonitorDb;
		this.enoviaConnection = enoviaConnection;
		this.enoviaServerVersion = enoviaServerVersion;
		this.eventMonitorName = eventMonitorName;
		this.fcsConfiguration = fcsConfiguration;

		this.fcsHelper = new FCSHelper(enoviaConnection);

		// getAllSelectNames reads enoviaServerVersion for file selects, so that field must be
		// assigned before these calls; they also throw if any query carries programs.
		this.flatBusSelects = getAllSelectNames(businessObjectTypeQueries);
		this.flatRelSelects = getAllSelectNames(relationshipTypeQueries);

		// Guava's builder rejects duplicate keys at build time, so two queries that share a type
		// id make the constructor throw IllegalArgumentException.
		final ImmutableMap.Builder<String, BusinessObjectTypeQuery> busBuilder = ImmutableMap.builder();
		for (BusinessObjectTypeQuery businessObjectTypeQuery : businessObjectTypeQueries) {
			for (String typeId : businessObjectTypeQuery.getTypeIds()) {
				busBuilder.put(typeId, businessObjectTypeQuery);
			}
		}
		final ImmutableMap.Builder<String, RelationshipTypeQuery> relBuilder = ImmutableMap.builder();
		for (RelationshipTypeQuery relationshipTypeQuery : relationshipTypeQueries) {
			for (String typeId : relationshipTypeQuery.getTypeIds()) {
				relBuilder.put(typeId, relationshipTypeQuery);
			}
		}
		this.indexedBusinessObjectTypeIndex = busBuilder.build();
		this.indexedRelationshipTypeIndex = relBuilder.build();
	}

	/**
	 * Flattens the selects of all queries into one ordered list without duplicates. A BASIC
	 * selectable keeps its default name and an ATTRIBUTE becomes attribute[name]. A business
	 * object query with file indexation also adds the file basics for its first source type. Any
	 * query carrying programs is rejected with IllegalArgumentException.
	 */
	private <T extends Type<T>, Q extends TypeQuery<T, Q>> Iterable<String> getAllSelectNames(final Iterable<Q> typeQueries) {
		final ImmutableList.Builder<String> flatSelectNames = ImmutableList.builder();
		final Set<String> dejaVu = Sets.newHashSet();
		for (TypeQuery<T, Q> typeQuery : typeQueries) {
			if (typeQuery.getPrograms() != null && !Iterables.isEmpty(typeQuery.getPrograms())) {
				throw new IllegalArgumentException("Programs are not allowed using Eventmonitor");
			}
			for (Selectable selectable : typeQuery.getSelectables()) {
				// Deduplication uses the full select name, so a BASIC and an ATTRIBUTE sharing a
				// default name both yield a select.
				// Selectables of any other type add nothing.
				final String selectName = selectable.getType() == SelectableType.ATTRIBUTE ? "attribute[" + selectable.getDefaultName() + "]" : selectable.getDefaultName();
				// The dejaVu set is shared across all queries, so each select appears once, at the
				// place where the first query that names it put it.
				if (!dejaVu.contains(selectName)) {
					if (selectable.getType() == SelectableType.BASIC) {
						dejaVu.add(selectName);
						flatSelectNames.add(selectName);
					} else if (selectable.getType() == SelectableType.ATTRIBUTE) {
						dejaVu.add(selectName);
						flatSelectNames.add(selectName);
					}
				}
			}
			// File selects are added only for business object queries whose mode is not NONE; a
			// query with no source types passes null as the type.
			if (typeQuery instanceof BusinessObjectTypeQuery && ((BusinessObjectTypeQuery) typeQuery).getFileIndexationMode() != FileIndexationMode.NONE) {
				final Iterable<Selectable> allowedSelectables = Selectables.getBusinessObjectFileBasics(Iterables.getFirst(typeQuery.getSourceTypes(), null), this.enoviaServerVersion, typeQuery.getENOVIADateTimeParser(), false);
				for (Selectable selectable : allowedSelectables) {
					if (!dejaVu.contains(selectable.getDefaultName())) {
						flatSelectNames.add(selectable.getDefaultName());
						dejaVu.add(selectable.getDefaultName());
					}
				}
			}
		}
		return flatSelectNames.build();
	}

	/**
	 * Reports whether the given queries need a different select set than the one built in the
	 * constructor, using the first query's class to choose business object or relationship
	 * selects. Example: stored [name, attribute[x]] against new [name] gives sizes 2 and 1, so the
	 * result is true; the same two names in another order give false.
	 */
	public <T extends Type<T>, Q extends TypeQuery<T, Q>> boolean shouldRefresh(final Iterable<Q> typeQueries) {
		// A null or empty list is rejected, since there would be no first query to pick the kind
		// of selects from.
		if (typeQueries == null || Iterables.size(typeQueries) == 0) {
			throw new IllegalArgumentException("Cannot consume events on an empty query list");
		}
		final Iterable<String> flatSelectNames = getAllSelectNames(typeQueries);
		final TypeQuery<?, ?> query = Iterables.getFirst(typeQueries, null);
		if (query instanceof BusinessObjectTypeQuery) {
			if (Iterables.size(flatSelectNames) != Iterables.size(flatBusSelects)) {
				return true;
			}
		} else if (query instanceof RelationshipTypeQuery) {
			if (Iterables.size(flatSelectNames) != Iterables.size(flatRelSelects)) {
				return true;
			}
		}
		// Iterable size is the same
		final Set<String> selects;
		// A query of any other class skips the size checks above and fails here.
		if (query instanceof BusinessObjectTypeQuery) {
			selects = Sets.newHashSet(flatBusSelects);
		} else if (query instanceof RelationshipTypeQuery) {
			selects = Sets.newHashSet(flatRelSelects);
		} else {
			throw new IllegalArgumentException("Query type '" + query.getClass().getName() + "' is not supported");
		}
		// Both lists hold no duplicates, so equal sizes plus containment both ways mean the same
		// set, whatever the order.
		for (String selectName : flatSelectNames) {
			if (!selects.contains(selectName)) {
				return true;
			}
		}
		final Set<String> flatSelects = Sets.newHashSet(flatSelectNames);
		for (String selectName : selects) {
			if (!flatSelects.contains(selectName)) {
				return true;
			}
		}
		return false;
	}

	public EventMonitorConsumingStatus consumeEnoviaEventMonitor() throws Exception {
		return null;
	}

	/**
	 * Callback that receives chunks of events. It counts successful adds, updates and deletes per
	 * kind in atomic counters. It raises the error flag when a holder cannot be built or an add or
	 * update cannot be stored.
	 */
	private class FetchEventProcessor implements ObjectEventMonitor.objectEventProcessor {

		/**
		 * Tenant key passed with every add, update and delete sent to EventMonitorDb.
		 */
		private final String tenant;
		private final AtomicBoolean error = new AtomicBoolean(false);
		private final AtomicInteger addedBuses = new AtomicInteger(), updatedBuses = new AtomicInteger();
		private final AtomicInteger addedRels = new AtomicInteger(), updatedRels = new AtomicInteger();
		private final AtomicInteger deletedBuses = new AtomicInteger(), deletedRels = new AtomicInteger();

		private FetchEventProcessor(String tenant) {
			this.tenant = tenant;
		}

		@Override
		public void done(Context _context) {
			// Any error raised while processing skips the commit.
			if (this.error.get()) {
				return;
			}
			logger.info("Call to event monitor '{}' done", EventMonitorConsumer.this.eventMonitorName);
			try {
				_context.commit();
			} catch (final MatrixException e) {
				logger.error("Failed to commit event monitor", e);
			}
		}

		@Override
		public boolean processChunk(Context _context, ObjectEventList _events) {
			logger.info("Processing a chunk");
			for (Iterator iterator = _events.iterator(); iterator.hasNext();) {
				ObjectEvent event = (ObjectEvent) iterator.next();
				switch (event.getObjectType()) {
				// business object
				case 30:
					processBusinessObject(event);
					break;
				// relationship-like objects
				case 31:
				case 105:
				case 107:
					processRelationship(event);
					break;
				default:
					logger.error("Unknown event type {}", event.getObjectType());
					break;
				}
			}
			return false;
		}

		/**
		 * Add and update events rebuild a holder from the event's selects; a null holder means the
		 * type is not indexed, and the event is skipped. Event types 3 and 4 are ignored, and
		 * unknown types are only logged.
		 */
		private void processBusinessObject(ObjectEvent event) {
			switch (event.getEventType()) {
			// add
			case 1: {
				EnoviaObjectHolder holder = null;
				try {
					holder = getBusinessObject(event.getSelects());
				} catch (Exception e) {
					logger.error("Failed to retrieve businessobject holder", e);
					this.error.set(true);
				}
				if (holder != null) {
					if (!EventMonitorConsumer.this.eventMonitorDb.addBus(this.tenant, holder)) {
						logger.error("Cannot persist bus '{}'", event.getOid());
						this.error.set(true);
					} else {
						this.addedBuses.incrementAndGet();
					}
				} else if (logger.isVerboseEnabled()) {
					logger.verbose("Skipping bus '{}' because it is not indexed", event.getOid());
				}
				break;
			}
			case 3:
			case 4:
				return;
			// update
			case 5:
			case 6:
			case 7:
			case 8:
				EnoviaObjectHolder holder = null;
				try {
					holder = getBusinessObject(event.getSelects());
				} catch (Exception e) {
					logger.error("Failed to retrieve businessobject holder", e);
					this.error.set(true);
				}
				if (holder != null) {
					if (!EventMonitorConsumer.this.eventMonitorDb.updateBus(this.tenant, holder)) {
						logger.error("Cannot persist bus '{}'", event.getOid());
						this.error.set(true);
					} else {
						this.updatedBuses.incrementAndGet();
					}
				} else if (logger.isVerboseEnabled()) {
					logger.verbose("Skipping bus '{}' because it is not indexed", event.getOid());
				}
				break;
			// delete
			case 2: {
				// Deletes go by oid without a type lookup, so they apply whatever the type; a
				// failed delete is logged but does not raise the error flag.
				if (!EventMonitorConsumer.this.eventMonitorDb.deleteBus(this.tenant, event.getOid())) {
					logger.error("Cannot persist bus delete '{}'", event.getOid());
				} else {
					this.deletedBuses.incrementAndGet();
				}
				break;
			}
			default:
				logger.error("Unknown event type {}", event.getEventType());
				return;
			}
		}

		/**
		 * Follows the same steps as processBusinessObject for relationship events, writing through
		 * the rel methods of EventMonitorDb.
		 */
		private void processRelationship(ObjectEvent event) {
			switch (event.getEventType()) {
			// add
			case 1: {
				EnoviaObjectHolder holder = null;
				try {
					holder = getRelationship(event.getSelects());
				} catch (Exception e) {
					logger.error("Failed to retrieve relationship holder", e);
					this.error.set(true);
				}
				if (holder != null) {
					if (!EventMonitorConsumer.this.eventMonitorDb.addRel(this.tenant, holder)) {
						logger.error("Cannot persist rel '{}'", event.getOid());
						this.error.set(true);
					} else {
						this.addedRels.incrementAndGet();
					}
				} else if (logger.isVerboseEnabled()) {
					logger.verbose("Skipping bus '{}' because it is not indexed", event.getOid());
				}
				break;
			}
			case 3:
			case 4:
				return;
			// update
			case 5:
			case 6:
			case 7:
			case 8:
				EnoviaObjectHolder holder = null;
				try {
					holder = getRelationship(event.getSelects());
				} catch (Exception e) {
					logger.error("Failed to retrieve businessobject holder", e);
					this.error.set(true);
				}
				if (holder != null) {
					if (!EventMonitorConsumer.this.eventMonitorDb.updateRel(this.tenant, holder)) {
						logger.error("Cannot persist rel '{}'", event.getOid());
						this.error.set(true);
					} else {
						this.updatedRels.incrementAndGet();
					}
				} else if (logger.isVerboseEnabled()) {
					logger.verbose("Skipping bus '{}' because it is not indexed", event.getOid());
				}
				break;
			// delete
			case 2: {
				if (!EventMonitorConsumer.this.eventMonitorDb.deleteRel(this.tenant, event.getOid())) {
					logger.error("Cannot persist bus delete '{}'", event.getOid());
				} else {
					this.deletedRels.incrementAndGet();
				}
				break;
			}
			default:
				logger.error("Unknown event type {}", event.getEventType());
				return;
			}
		}

		@Override
		public boolean purgeAll() {
			if (this.error.get()) {
				return false;
			}
			logger.info("Calling purgeAll");
			return EventMonitorConsumer.this.eventMonitorDb.endTransaction();
		}
	};

	/**
	 * Converts a stored holder into a BusinessObject for its indexed type, parsing the stored
	 * modified string with that type's parser. File data comes from fcsHelper in
	 * GET_CHECKOUT_INFOS mode, built from the holder's metadata and file informations. Returns
	 * null when the type id is not indexed.
	 */
	private BusinessObject getBusinessObject(EnoviaObjectHolder holder) throws Exception, MatrixException {
		final BusinessObjectTypeQuery indexedType = getIndexedBusinessObjectType(holder.getTypeId());
		if (indexedType == null) {
			return null;
		}
		final ENOVIADateTime modified;
		if (StringUtils.isNotEmpty(holder.getModified())) {
			modified = indexedType.getENOVIADateTimeParser().parseFromEnoviaString(holder.getModified());
		} else {
			modified = null;
		}
		final BusinessObject businessObject = new BusinessObject(holder.getId(), holder.getPhysicalId(), holder.getLogicalId(), holder.getMajorId(), modified, this.getClass().getSimpleName(), null, holder.getMoMetas(), indexedType, this.fcsConfiguration, this.enoviaServerVersion, this.fcsHelper.getFiles(indexedType.getRef(), null, indexedType.getFileFilter(), indexedType.getENOVIADateTimeParser(), FileIndexationMode.GET_CHECKOUT_INFOS, enoviaServerVersion, fcsConfiguration, holder.getMoMetas(), holder.getFileInformations()));
		return businessObject;
	}

	/**
	 * Same conversion for relationships, without any file lookup.
	 */
	private Relationship getRelationship(EnoviaObjectHolder holder) throws Exception, MatrixException {
		final RelationshipTypeQuery indexedType = getIndexedRelationshipType(holder.getTypeId());
		if (indexedType == null) {
			return null;
		}
		final ENOVIADateTime modified;
		if (StringUtils.isNotEmpty(holder.getModified())) {
			modified = indexedType.getENOVIADateTimeParser().parseFromEnoviaString(holder.getModified());
		} else {
			modified = null;
		}
		final Relationship relationship = new Relationship(holder.getId(), holder.getPhysicalId(), holder.getLogicalId(), holder.getMajorId(), modified, this.getClass().getSimpleName(), null, holder.getMoMetas(), indexedType, this.fcsConfiguration, this.enoviaServerVersion);
		return relationship;
	}

	/**
	 * Indexes the event's select keys and values and requires a non-empty type.id, throwing
	 * otherwise. Returns null for a type id that is not in the business object index. The modified
	 * value is parsed and written back with toENOVIADateTime, so the holder stores it in that
	 * form, or null when it was empty.
	 */
	private EnoviaObjectHolder getBusinessObject(final ObjectWithSelect selected) throws Exception {
		final Map<String, Iterable<String>> selectables = MatrixObjectHelper.index(selected.getSelectKeys(), selected.getSelectValues());
		final String typeId = getValueOf(selectables, "type.id");
		if (StringUtils.isEmpty(typeId)) {
			throw new Exception("Missing required attribute 'type.id'");
		}
		final BusinessObjectTypeQuery businessObjectTypeQuery = getIndexedBusinessObjectType(typeId);
		if (businessObjectTypeQuery == null) {
			if (logger.isVerboseEnabled()) {
				logger.verbose("Type id='{}' is not indexed", typeId);
			}
			return null;
		}
		final ENOVIADateTime modified = getModified(selectables, businessObjectTypeQuery.getENOVIADateTimeParser());
		return new EnoviaObjectHolder(ObjectType.BUSINESS_OBJECT, typeId, getValueOf(selectables, "id"), getValueOf(selectables, "physicalid"), getValueOf(selectables, "logicalid"), getValueOf(selectables, "majorid"), (modified != null ? modified.toENOVIADateTime() : null), selectables, MatrixObjectHelper.getFileInformations(selected.getSelectKeys(), selected.getSelectValues()));
	}

	private EnoviaObjectHolder getRelationship(final ObjectWithSelect selected) throws Exception {
		final Map<String, Iterable<String>> selectables = MatrixObjectHelper.index(selected.getSelectKeys(), selected.getSelectValues());
		final String typeId = getValueOf(selectables, "type.id");
		if (StringUtils.isEmpty(typeId)) {
			throw new Exception("Missing required attribute 'type.id'");
		}
		final RelationshipTypeQuery relationshipTypeQuery = getIndexedRelationshipType(typeId);
		if (relationshipTypeQuery == null) {
			if (logger.isVerboseEnabled()) {
				logger.verbose("Type id='{}' is not indexed", typeId);
			}
			return null;
		}
		final ENOVIADateTime modified = getModified(selectables, relationshipTypeQuery.getENOVIADateTimeParser());
		// Relationships carry no file informations, so null is passed where the business object
		// holder gets them.
		return new EnoviaObjectHolder(ObjectType.RELATIONSHIP, typeId, getValueOf(selectables, "id"), getValueOf(selectables, "physicalid"), getValueOf(selectables, "logicalid"), getValueOf(selectables, "majorid"), (modified != null ? modified.toENOVIADateTime() : null), selectables, null);
	}

	// Returns the first value of the given select, or null when it has none
	private String getValueOf(final Map<String, Iterable<String>> selectables, final String select) {
		if (selectables.containsKey(select) && !Iterables.isEmpty(selectables.get(select))) {
			return Iterables.getFirst(selectables.get(select), null);
		}
		return null;
	}

	/**
	 * A missing or empty modified select yields null; any other value goes to the parser, and its
	 * exceptions reach the caller.
	 */
	private ENOVIADateTime getModified(final Map<String, Iterable<String>> selectables, final ENOVIADateTimeFactory parser) throws Exception {
		String modifiedStr = getValueOf(selectables, "modified");
		final ENOVIADateTime modified;
		if (StringUtils.isEmpty(modifiedStr)) {
			modified = null;
		} else {
			modified = parser.parseFromEnoviaString(modifiedStr);
		}
		return modified;
	}

	/**
	 * Returns null for a type id that no business object query listed.
	 */
	private BusinessObjectTypeQuery getIndexedBusinessObjectType(final String typeId) throws Exception {
		if (this.indexedBusinessObjectTypeIndex.containsKey(typeId)) {
			return this.indexedBusinessObjectTypeIndex.get(typeId);
		}
		return null;
	}

	private RelationshipTypeQuery getIndexedRelationshipType(final String typeId) throws Exception {
		if (this.indexedRelationshipTypeIndex.containsKey(typeId)) {
			return this.indexedRelationshipTypeIndex.get(typeId);
		}
		return null;
	}
}
