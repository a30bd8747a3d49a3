package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.CloseableWithOption;
import com.dalvaza.enovia.api.client.config.impl.DmpClientFactoryConfig;
import com.dalvaza.enovia.api.client.eventmonitor.EventType;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EventObjectWithSelect;
import com.dalvaza.enovia.api.client.impl.iterator.BlockingQueueCommandResult;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.EnoviaMonitorEventImpl;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.QueryOfTypeHelper;
import com.dalvaza.papi.enovia.commons.concurrent.NamedThreadFactory;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;
import matrix.db.ObjectWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Reads the Enovia <code>ObjectEventMonitor</code> to retrieve data of interest and pushes the events
 * of indexed types to the consumer.
 * <p>
 * Events whose selects are incomplete may be re-fetched in a single batch with
 * <code>BusinessObject.getSelectBusinessObjectData</code> or <code>Relationship.getSelectRelationshipData</code>.
 */
public class EnoviaV6R2013xOrHigherEventsFetcher extends BlockingQueueCommandResult<EnoviaMonitorEvent> implements NamedThreadFactory.NamedRunnable, ObjectEventMonitor.objectEventProcessor,
        CloseableWithOption {
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaV6R2013xOrHigherEventsFetcher.class);

    private static final int[] OBJECT_TYPE = new int[] { -1 };
    private static final int[] EVENTS_TYPE = new int[] { -1 };
    private static final String TYPE_COL = "type.name";
    private static final String VAULT_COL = "vault";
    private static final String PHYSICAL_ID_COL = "physicalid";
    private static final String ID_COL = "id";

    private static final String[] BusEventSelect = new String[] { "name", TYPE_COL, VAULT_COL, "logicalid", "majorid", ID_COL, PHYSICAL_ID_COL, "modified",
            "revision" };
    private static final String[] RelEventSelect = new String[] { "name", TYPE_COL, VAULT_COL, "logicalid", "majorid", ID_COL, PHYSICAL_ID_COL, "modified" };

    private final AbstractEnoviaConnectionFactory enoviaConnectionFactory;
    private final String eventMonitorName;
    private final String tenant;
    private final String vault;
    private final DmpClientFactoryConfig config;
    private final QueryContainer queryContainer;
    private final AtomicInteger totalProcessedEvtCount;
    private final Runnable onEventMonitorPurged;
    private final Map<String, EnoviaMonitorEvent> eventBuffer;
    private final EventLog eventLog;

    /** Number of received events reported by the consumer thread.
     * If not equal to the number of pushed events we did not consume all the events at large,
     * and obviously we did not purge the events. */
    private Integer nbConsumerReceived;

    public EnoviaV6R2013xOrHigherEventsFetcher(DmpClientFactoryConfig config,
                                               AbstractEnoviaConnectionFactory enoviaConnectionFactory,
                                               String eventMonitorName,
                                               String tenant,
                                               String vault,
                                               QueryContainer queryContainer,
                                               Runnable onEventMonitorPurged) {
        super(new ArrayBlockingQueue<EnoviaMonitorEvent>(config.getIteratorPageSize() * 2),
              new AtomicBoolean(false),
              new AtomicBoolean(false));
        Preconditions.checkArgument(queryContainer != null, "A non-null Query Container must be provided");
        this.config = config;
        this.enoviaConnectionFactory = enoviaConnectionFactory;
        this.eventMonitorName = eventMonitorName;
        this.tenant = tenant;
        this.vault = vault;
        this.queryContainer = queryContainer;
        this.totalProcessedEvtCount = new AtomicInteger(0);
        this.onEventMonitorPurged = onEventMonitorPurged;
        this.eventBuffer = (config.getEventBufferSize() > 0) ? Maps.<String, EnoviaMonitorEvent>newHashMapWithExpectedSize(config.getEventBufferSize()) : null;
        this.eventLog = new EventLog();
        this.nbConsumerReceived = null;

    }

    @Override
    public String getName() {
        return "EventFetch(" + eventMonitorName + ")";
    }

    /**
     * @return data type or null if unknown
     */
    public static DataType fromSelectConstantType(short selectType) {
        switch(selectType) {
        case 1:
            return DataType.STRING;
        case 2:
            return DataType.INTEGER;
        case 3:
            return DataType.DOUBLE;
        case 4:
            return DataType.TIMESTAMP;
        case 5:
            return DataType.BOOLEAN;
        case 6:
            return DataType.BINARY;
        default:
            return null;
        }
    }

    /**
     * In case that the select is not sufficient.
     */
    private final void processIncompleteRefetch(final EventObjectWithSelect select,
                                                final Map<String, EnoviaMonitorEvent> toProcess,
                                                final String objectId,
                                                final ObjectType objectType) {
        final String physicalid = select.getFirstValue(PHYSICAL_ID_COL);
        final String typeName = select.getFirstValue(TYPE_COL);
        final String objVault = select.getFirstValue(VAULT_COL);
        if (!Strings.isNullOrEmpty(this.vault) && !Strings.isNullOrEmpty(objVault) && !this.vault.equals(objVault)) {
            return;
        }
        final QueryOfTypeHelper helper = (objectType == ObjectType.BUSINESS_OBJECT) ? queryContainer.getQueryOfBus() : queryContainer.getQueryOfRel();
        if (!Strings.isNullOrEmpty(typeName) &&
            !Strings.isNullOrEmpty(physicalid) &&
            helper.getQueryForTypeName(typeName) != null) {
            toProcess.put(physicalid,
                          new EnoviaMonitorEventImpl(EventType.ADD,
                                                     objectType,
                                                     typeName,
                                                     select.getFirstValue("modified"),
                                                     select,
                                                     objectId,
                                                     physicalid)
                          );
        } else {
            if (logger.isDebugEnabled()) {
                logger.debugTenant(tenant, "Discards events for kind {} of id {} because it does not have a physicalId and/" +
                        "or a type name and no retry is asked for.",
                        objectType, objectId);
            }
        }
    }

    @Override
    public boolean processChunk(Context context, ObjectEventList eventList) {
        logger.infoTenant(tenant, "Processing a chunk of {} events (isCancelled={}, isConsumerClosed={})", eventList.size(), isCancelled.get(), isConsumerClosed.get());
        if (isCancelled.get() || isConsumerClosed.get()) {
            logger.infoTenant(tenant, "Consumer has been closed while there was still events to consume");
            return false;
        }

        // Events to push to the processor queue, keyed by physical id.
        // Note that incomplete selects will be regrouped into the following maps and reselected to generate a single batch and reduce the number of queries to Enovia
        final Map<String, String> toRefetchConnections = Maps.newHashMap();
        final Map<String, String> toRefetchBusObjects = Maps.newHashMap();
        final Map<String, EnoviaMonitorEvent> toProcess = Maps.newHashMapWithExpectedSize(eventList.size());

        for (Iterator<?> eventIterator = eventList.iterator(); eventIterator.hasNext();) {
            final ObjectEvent evt = (ObjectEvent) eventIterator.next();
            totalProcessedEvtCount.incrementAndGet();

            try {
                final ObjectType objectType;
                if (ObjectEvent.isBusinessObjectEvent(evt.getObjectType())) {
                    objectType = ObjectType.BUSINESS_OBJECT;
                } else if (ObjectEvent.isRelationshipEvent(evt.getObjectType())) {
                    objectType = ObjectType.RELATIONSHIP;
                } else {
                    logger.debugTenant(tenant, "Intentionnally ignore event '{}' because it is neither a business object nor a relationship",
                                       ObjectEvent.getEventType(evt.getObjectType(), evt.getEventType()));
                    continue;
                }

                final EventType eventType;
                switch (evt.getEventType()) {
                case 2:
                    eventType = EventType.DELETE;
                    break;
                case 4:
                case 11:
                    logger.debugTenant(tenant, "Intentionnally ignore event '{}' because it does not have a supported event type",
                                       ObjectEvent.getEventType(evt.getObjectType(), evt.getEventType()));
                    continue;
                default:
                    eventType = EventType.ADD;
                    break;
                }
                final EventObjectWithSelect select;
                if (evt.getSelects() != null) {
                    select = readObjectWithSelect(evt.getSelects());
                } else {
                    select = EventObjectWithSelect.EMPTY_OBJECT_WITH_SELECT;
                }

                String vault = select.getFirstValue(VAULT_COL);
                if (!Strings.isNullOrEmpty(this.vault) && !Strings.isNullOrEmpty(vault) && !this.vault.equals(vault)) {
                    if (logger.isVerboseEnabled()) {
                        logger.verboseTenant(tenant, "Ignore {} '{}' with vault '{}' because the related vault is not indexed (indexed vault : {})",
                                   objectType, evt.getPhysicalId(), vault, this.vault);
                    }
                    continue;
                }

                if (eventType == EventType.ADD) {

                    String typeName = select.getFirstValue(TYPE_COL);
                    final String oid = select.getFirstValue(ID_COL);
                    if (!Strings.isNullOrEmpty(typeName)) {
                        this.eventLog.registerAdd(objectType, typeName);
                        // Proceed with evt
                        final QueryOfTypeHelper helper;
                        if (objectType == ObjectType.BUSINESS_OBJECT) {
                            helper = queryContainer.getQueryOfBus();
                        } else {
                            helper = queryContainer.getQueryOfRel();
                        }
                        if (helper.getQueryForTypeName(typeName) != null) {
                            // proceed with evt
                            toProcess.put(evt.getPhysicalId(),
                                          new EnoviaMonitorEventImpl(eventType,
                                                                     objectType,
                                                                     typeName,
                                                                     evt.getTimestamp(),
                                                                     select,
                                                                     oid,
                                                                     evt.getPhysicalId()
                                                                     )
                                          );
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debugTenant(tenant, "Ignore {} '{}' of type '{}' because this type is not indexed",
                                        objectType, evt.getPhysicalId(), typeName);
                            }
                        }
                    } else {
                        // selects must be re-fetched if enabled and if the select is incomplete
                        if (this.config.isEventReFetchInvalidValue()) {
                            if (objectType == ObjectType.RELATIONSHIP) {
                                toRefetchConnections.put(evt.getPhysicalId(), evt.getOid());
                            } else {
                                toRefetchBusObjects.put(evt.getPhysicalId(), evt.getOid());
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.traceTenant(tenant, "Discards ADD events for kind {} of id {} because it does not have a type name and no retry is asked for (.",
                                        objectType, evt.getOid());
                            }
                        }
                    }
                } else {

                    final boolean relevant;
                    if (objectType == ObjectType.RELATIONSHIP) {
                        toRefetchConnections.remove(evt.getPhysicalId());
                        relevant = queryContainer.getQueryOfRel().isKindIndexed();
                    } else {
                        toRefetchBusObjects.remove(evt.getPhysicalId());
                        relevant = queryContainer.getQueryOfBus().isKindIndexed();
                    }
                    String type = objectType.name();
                    try {
                        type = evt.getAdminName();
                    } catch (MatrixException e) {
                        // Ignore
                    }
                    if (relevant) {
                        toProcess.put(evt.getPhysicalId(), new EnoviaMonitorEventImpl(eventType,
                                                                                 objectType,
                                                                                 type,
                                                                                 evt.getTimestamp(),
                                                                                 select,
                                                                                 evt.getOid(),
                                                                                 evt.getPhysicalId()));
                        this.eventLog.registerDelete(objectType);
                    }
                }
            } catch (Exception ex) {
                logger.errorTenant(tenant, "Failure to process events of monitor '" + eventMonitorName + "'. Aborting treatment.", ex);
                this.cancel();
            }
        }
        if (!toRefetchBusObjects.isEmpty()) {
            try {
                for (Iterator<?> busIterator = BusinessObject.getSelectBusinessObjectData(context, toRefetchBusObjects.values().toArray(new String[]{}), new StringList(BusEventSelect)).iterator(); busIterator.hasNext();) {
                    final BusinessObjectWithSelect bw = (BusinessObjectWithSelect) busIterator.next();
                    processIncompleteRefetch(readObjectWithSelect(bw), toProcess, bw.getObjectId(), ObjectType.BUSINESS_OBJECT);
                }
            } catch (Exception ex) {
                logger.errorTenant(tenant, "Failure to process fetch incomplete business object data", ex);
                this.cancel();
            }
        }
        if (!toRefetchConnections.isEmpty()) {
            try {
                for (Iterator<?> relIterator = Relationship.getSelectRelationshipData(context, toRefetchConnections.values().toArray(new String[]{}), new StringList(RelEventSelect)).iterator(); relIterator.hasNext();) {
                    final RelationshipWithSelect rw = (RelationshipWithSelect) relIterator.next();
                    processIncompleteRefetch(readObjectWithSelect(rw), toProcess, rw.getName(), ObjectType.RELATIONSHIP);
                }
            } catch (Exception ex) {
                logger.errorTenant(tenant, "Failure to process fetch incomplete connection data", ex);
                this.cancel();
            }
        }
        try {
            for (EnoviaMonitorEvent t : toProcess.values()) {
                if (!isCancelled.get() && !isConsumerClosed.get()) {
                    push(t);
                } else {
                    break;
                }
            }
        } catch (InterruptedException ex) {
            logger.errorTenant(tenant, "Failure to push events of monitor '" + eventMonitorName + "'. Aborting processing.", ex);
            this.cancel();
        }
        return !(isCancelled.get() || isConsumerClosed.get());
    }

    private void flush() throws InterruptedException {
        if (eventBuffer == null) {
            return;
        }
        synchronized(this.eventBuffer) {
            for (EnoviaMonitorEvent event : this.eventBuffer.values()) {
                super.push(event);
            }
            eventBuffer.clear();
        }
    }

    @Override
    protected final void push(EnoviaMonitorEvent element) throws InterruptedException {
        // no buffering configured
        if (eventBuffer == null) {
            super.push(element);
            return;
        }
        synchronized(this.eventBuffer) {
            if (eventBuffer.size() > this.config.getEventBufferSize()) {
                flush();
            }
            eventBuffer.put(element.getPhysicalId(), element);
        }
    }

    private EventObjectWithSelect readObjectWithSelect(final ObjectWithSelect objectWithSelect) {
        Preconditions.checkArgument(objectWithSelect.getSelectKeys().size() == objectWithSelect.getSelectValues().size() &&
                objectWithSelect.getSelectKeys().size() == objectWithSelect.getSelectTypes().length,
                "Events must have the same number of keys, values and types");
        final List<EventObjectWithSelect.EventObjectEntry> out = Lists.newArrayListWithExpectedSize(objectWithSelect.getSelectTypes().length);
        for (int i = 0; i < objectWithSelect.getSelectKeys().size(); ++i) {
            final DataType type = fromSelectConstantType(objectWithSelect.getSelectTypes()[i]);
            if (type == null) {
                logger.errorTenant(tenant, "The type {} is unknown, cannot generate select pattern for event", objectWithSelect.getSelectTypes()[i]);
            } else {
                out.add(new EventObjectWithSelect.EventObjectEntry(objectWithSelect.getSelectKeys().get(i),
                        Splitter.on("\u0007").splitToList((CharSequence) objectWithSelect.getSelectValues().get(i)), type));
            }
        }
        return new EventObjectWithSelect(out);
    }

    private EventObjectWithSelect readObjectWithSelect(final BusinessObjectWithSelect busObjectWithSelect) {
        Preconditions.checkArgument(busObjectWithSelect.getSelectKeys().size() == busObjectWithSelect.getSelectValues().size() &&
                busObjectWithSelect.getSelectKeys().size() == busObjectWithSelect.getSelectTypes().length,
                "BusinessObjectWithSelect must have the same number of keys, values and types");
        final List<EventObjectWithSelect.EventObjectEntry> out = Lists.newArrayListWithExpectedSize(busObjectWithSelect.getSelectTypes().length);
        for (int i = 0; i < busObjectWithSelect.getSelectKeys().size(); ++i) {
            final DataType type = fromSelectConstantType(busObjectWithSelect.getSelectTypes()[i]);
            if (type == null) {
                logger.debugTenant(tenant, "The business object type {} is unknown, cannot generate select pattern for event", busObjectWithSelect.getSelectTypes()[i]);
            } else {
                out.add(new EventObjectWithSelect.EventObjectEntry(busObjectWithSelect.getSelectKeys().get(i),
                        Splitter.on("\u0007").splitToList((CharSequence) busObjectWithSelect.getSelectValues().get(i)), type));
            }
        }
        return new EventObjectWithSelect(out);
    }

    private EventObjectWithSelect readObjectWithSelect(final RelationshipWithSelect relObjectWithSelect) {
        Preconditions.checkArgument(relObjectWithSelect.getSelectKeys().size() == relObjectWithSelect.getSelectValues().size() &&
                relObjectWithSelect.getSelectKeys().size() == relObjectWithSelect.getSelectTypes().length,
                "RelationshipWithSelect must have the same number of keys, values and types");
        final List<EventObjectWithSelect.EventObjectEntry> out = Lists.newArrayListWithExpectedSize(relObjectWithSelect.getSelectTypes().length);
        for (int i = 0; i < relObjectWithSelect.getSelectKeys().size(); ++i) {
            final DataType type = fromSelectConstantType(relObjectWithSelect.getSelectTypes()[i]);
            if (type == null) {
                logger.debugTenant(tenant, "The relationship {} is unknown, cannot generate select pattern for event", relObjectWithSelect.getSelectTypes()[i]);
            } else {
                out.add(new EventObjectWithSelect.EventObjectEntry(relObjectWithSelect.getSelectKeys().get(i),
                        Splitter.on("\u0007").splitToList((CharSequence) relObjectWithSelect.getSelectValues().get(i)), type));
            }
        }
        return new EventObjectWithSelect(out);
    }

    @Override
    public void done(Context context) {
        logger.infoTenant(tenant, "eventmonitor {} done", eventMonitorName);
    }

    @Override
    public boolean purgeAll() {
        final boolean purge = !this.enoviaConnectionFactory.getConfig().isReadOnly();
        logger.infoTenant(tenant, "eventmonitor {} purgeAll={}", eventMonitorName, purge);
        return purge;
    }

    @Override
    public void run() {
        // The Enovia session is fetched here rather than in the constructor, so that its errors are handled through cancellation
        final SafeContext context;
        try {
            context = enoviaConnectionFactory.getEnoviaConnection(getName());
        } catch (Exception e) {
            logger.errorTenant(this.tenant, "Error while retrieving an Enovia connection to scan the event monitor " + this.eventMonitorName, e);
            this.cancel();
            this.isProducerExhausted.set(true);
            return;
        }
        try {
            boolean purgeDataCorectly = false;
            switch (context.getContext().getTransactionType()) {
            case 0:
                if (!context.isStarted()) {
                    context.getContext().start(!this.enoviaConnectionFactory.getConfig().isReadOnly());
                } else {
                    throw new IllegalStateException("The Enovia connection is inactive, but started. It is an unexpected status");
                }
                break;
            case 1:
                break;
            case 2:
                purgeDataCorectly = true;
                break;
            case 3:
                this.cancel();
                throw new IllegalStateException("The Enovia connection is aborting. It means that there is an outstanding error " +
                		"that prevents it from being commited. It cannot be used to scan events.");
            }
            logger.infoTenant(this.tenant, "Producing events, eventMonitorName={}, vault={}, pageSize={}",
                    eventMonitorName, vault, config.getEventIteratorPageSize());
            final Stopwatch sw = Stopwatch.createStarted();
            try {
                final int pageSize = this.config.getEventIteratorPageSize();
                ObjectEventMonitor.processObjectEvents(context.getContext(),
                        this.eventMonitorName,
                        "*",
                        OBJECT_TYPE,
                        EVENTS_TYPE,
                        BusEventSelect,
                        RelEventSelect,
                        false,
                        false,
                        pageSize,
                        this);
                flush();
            } catch (Exception e) {
                logger.errorTenant(this.tenant, "Error while retrieving event for monitor '" + this.eventMonitorName + "'. Aborts the transaction", e);
                try {
                    context.getContext().abort();
                } catch (Exception e1) {
                    logger.errorTenant(this.tenant, "Unable to rollback transaction", e1);
                } finally {
                    this.cancel();
                }
            } finally {
                isProducerExhausted.set(true);
            }
            // Now wait for the consumer to actually close and ensure that it consumed all the event.
            // Once this is validated, we know if need to purge data or not.
            final Stopwatch waiter = Stopwatch.createStarted();
            while (!this.isCancelled.get() &&
                    waiter.elapsed(TimeUnit.MILLISECONDS) < this.config.getEventMonitorPurgeTimeoutMillis()) {
                if (!this.isConsumerClosed.get()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        logger.errorTenant(this.tenant, "Error while waiting for consumer to close, events will not be purged");
                        purgeDataCorectly = false;
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    purgeDataCorectly = true;
                    logger.infoTenant(this.tenant, "Terminated with event monitor '{}', processed a total of {} events and pushed {} messages. Events of interest: {}. Took {} to complete",
                            eventMonitorName, totalProcessedEvtCount.get(), this.pushCount.get(), eventLog, sw.toString());
                    break;
                }
            }

            if (isCancelled.get()) {
                logger.infoTenant(this.tenant, "Processed {} events, but could not assert these have been properly processed '{}', roll-back the transaction",
                        this.totalProcessedEvtCount.get(), eventMonitorName);
                try {
                    context.getContext().abort();
                } catch (Exception e) {
                    logger.errorTenant(this.tenant, "Unable to rollback transaction", e);
                }
            } else  if (!purgeDataCorectly ||
                        context.getContext().getTransactionType() != 2) {
                logger.infoTenant(this.tenant, "Waited {} for consumer of event monitor '{}' to be properly closed, but does not have a write permission to purge the events, these will be retrieved next time",
                        waiter, eventMonitorName);
                try {
                    context.getContext().abort();
                } catch (Exception e) {
                    logger.errorTenant(this.tenant, "Unable to rollback transaction", e);
                }
            } else if (this.nbConsumerReceived != null &&
                    this.nbConsumerReceived == this.pushCount.get()) {
                try {
                    logger.infoTenant(this.tenant, "Waited {} for consumer of event monitor '{}' to be properly closed. Pushed {} events, Now may purge the consumer events",
                            waiter, eventMonitorName, this.pushCount.get());
                    context.getContext().commit();
                    if (this.onEventMonitorPurged != null) {
                        this.onEventMonitorPurged.run();
                    }
                } catch (MatrixException ex) {
                    logger.errorTenant(this.tenant, "Unable to commit transactionfor monitor '" + eventMonitorName + "'", ex);
                }
            } else {
                // events must have been received by the data consumer, but this is not the case. Abort !
                logger.infoTenant(this.tenant, "The number of acknowledged events by the consumer ({}) is different from that of the producer ({}), cannot assert the consumer actually consumed all the events of '{}', roll-back the transaction",
                        this.nbConsumerReceived, this.pushCount.get(), eventMonitorName);
                try {
                    context.getContext().abort();
                } catch (Exception e) {
                    logger.errorTenant(this.tenant, "Unable to rollback transaction", e);
                }
            }
        } catch (Throwable t) {
            logger.errorTenant(this.tenant, "An error has occured while processing producer", t);
            this.cancel();
            isProducerExhausted.set(true);
        } finally {
            this.enoviaConnectionFactory.returnConnection(context);
            logger.infoTenant(this.tenant, "Stopped");
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
    }

    @Override
    public void close(String option) throws Exception {
        if (!Strings.isNullOrEmpty(option)) {
            try {
                this.nbConsumerReceived = Integer.valueOf(option);
                logger.debugTenant(this.tenant, "The consumer acknowledged '{}' events received from event monitor '{}'.", this.nbConsumerReceived, eventMonitorName);
            } catch (NumberFormatException ex) {
                this.nbConsumerReceived = -1;
                logger.warnTenant(this.tenant, "Cannot parse '{}' that should be the number of events received from event monitor '{}'.", option, eventMonitorName);
            }
        } else {
            this.nbConsumerReceived = null;
            logger.debugTenant(this.tenant, "The consumer did not acknowledge events received from event monitor '{}'.", eventMonitorName);
        }
        super.close();
    }

    private static final class EventLog {

        private final Map<String, Integer> cnxUpsertEvtCount = Maps.newHashMap();
        private final Map<String, Integer> busUpsertEvtCount = Maps.newHashMap();
        private int cnxDeleteEvtCount;
        private int busDeleteEvtCount;

        public EventLog() {
            this.cnxDeleteEvtCount = 0;
            this.busDeleteEvtCount = 0;
        }

        public void registerAdd(final ObjectType objectType, final String typeName) {
            final Map<String, Integer> evtCount = (ObjectType.BUSINESS_OBJECT == objectType) ? busUpsertEvtCount : cnxUpsertEvtCount;
            synchronized (evtCount) {
                final Integer previous = evtCount.get(typeName);
                if(previous == null) {
                    evtCount.put(typeName, 1);
                } else {
                    evtCount.put(typeName, previous + 1);
                }
            }
        }

        public void registerDelete(final ObjectType objectType) {
            synchronized (this) {
                if (ObjectType.BUSINESS_OBJECT == objectType) {
                    this.busDeleteEvtCount += 1;
                } else {
                    this.cnxDeleteEvtCount += 1;
                }
            }
        }

        @Override
        public String toString() {
            return "{Bus_ADD: {" + Joiner.on(", ").withKeyValueSeparator(": ").join(this.busUpsertEvtCount) + "}" +
                   ", Cnx_ADD: {" + Joiner.on(", ").withKeyValueSeparator(": ").join(this.cnxUpsertEvtCount) + "}" +
                   ", Bus_DEL: " + this.busDeleteEvtCount +
                   ", Cnx_DEL: " + this.cnxDeleteEvtCount + "}";
        }
    }

}
