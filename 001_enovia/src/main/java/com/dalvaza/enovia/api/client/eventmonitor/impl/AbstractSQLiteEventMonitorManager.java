package com.dalvaza.enovia.api.client.eventmonitor.impl;

import com.dalvaza.enovia.api.client.eventmonitor.AddOrUpdateEvent;
import com.dalvaza.enovia.api.client.eventmonitor.DeleteEvent;
import com.dalvaza.enovia.api.client.eventmonitor.EnoviaEventMonitorManager;
import com.dalvaza.enovia.api.client.eventmonitor.Event;
import com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManagementStatus;
import com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManager;
import com.dalvaza.enovia.api.client.eventmonitor.EventType;
import com.dalvaza.enovia.api.client.eventmonitor.EventsHolder;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.serialization.SerializationManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.commons.utils.Triplet;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Event monitor manager based on SQLite database.
 */
public class AbstractSQLiteEventMonitorManager implements EventMonitorManager {
    /** {@link LoggerWrapper} of this class. */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractSQLiteEventMonitorManager.class);
    /** Lock used to load the driver. */
    private static final Object DRIVER_LOAD_LOCK = new Object();
    
    // List of columns
    /** Column from monitor table containing the event command. */
    private static final String EVENT_TYPE_COLUMN = "CMD";
    /** Column from monitor table containing the event id. */
    private static final String ID_COLUMN = "ID";
    /** Column from monitor table containing the object type. */
    private static final String OBJECT_TYPE_COLUMN = "OBJTYPE";
    /** Column from monitor table containing the date time when the object has been persisted into database. */
    private static final String CREATION_DATETIME_COLUMN = "CREATIONDT";
    /** Column from monitor table containing the object physical id. */
    private static final String OBJECT_PHYSICALID_COLUMN = "OBJPHYSID";
    /** Column from monitor table containing the json version of the object. only for add or update events. */
    private static final String OBJECT_JSON_COLUMN = "OBJJSON";
    /** Column from monitor table containing the status of the event (1 means read, 0 means unread). */
    private static final String STATUS_COLUMN = "READSTATUS";
    
    /**
     * Path of the SQLite file; each operation opens its own connection to "jdbc:sqlite:" plus this
     * path and closes it before returning.
     */
    private final String sqlLiteFilePath;
    private final SerializationManager serializationManager = SerializationManager.getInstance();
    /**
     * Checked both before and after taking DRIVER_LOAD_LOCK, so the lock is only taken while the
     * flag reads false.
     */
    private final AtomicBoolean driverLoaded = new AtomicBoolean(false);
    
    /**
     * Default constructor.
     * 
     * @param sqlLiteFilePath {@link String} Full path to SQLite database file.
     */
    protected AbstractSQLiteEventMonitorManager(final String sqlLiteFilePath) {
        this.sqlLiteFilePath = sqlLiteFilePath;
    }
    
    /**
     * Gets a connection to the database.
     * 
     * @return {@link Connection} Non <code>null</code> connection to the database.
     * @throws ClassNotFoundException Unrecoverable error. No driver found.
     * @throws SQLException Failed to get connection.
     */
    private Connection getConnection() throws ClassNotFoundException, SQLException {
        // Load driver
        if (driverLoaded.get() == false) { // no synchronized
            // The lock is static, so driver loading is serialized across every instance, not just
            // this one.
            synchronized (DRIVER_LOAD_LOCK) {
                if (driverLoaded.get() == false) { // safe synchronized
                    // Loading the class lets DriverManager resolve the jdbc:sqlite: URL below;
                    // without the driver jar this throws ClassNotFoundException and no connection
                    // is attempted.
                    Class.forName("org.sqlite.JDBC");
                }
            }
        }
        // Get connection
        final Connection connection = DriverManager.getConnection("jdbc:sqlite:" + this.sqlLiteFilePath);
        connection.setAutoCommit(false);
        return connection;
    }
    
    /**
     * @see com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManager#createEventMonitor(com.dalvaza.enovia.api.client.eventmonitor.EnoviaEventMonitorManager)
     */
    @Override
    public EventMonitorManagementStatus createEventMonitor(final EnoviaEventMonitorManager eventMonitorManager) throws Exception {
        // Create event monitor in E6W
        final EventMonitorManagementStatus created = eventMonitorManager.createEventMonitor();
        // A remote failure returns before the local file is touched, so no table is created for a
        // monitor that does not exist remotely.
        if (created == EventMonitorManagementStatus.FAILURE) {
            return created;
        }
        // The connection is owned by this call and closed in the finally block on every path,
        // including exceptions.
        final Connection connection = this.getConnection();
        try {
            // Create in sqlite
            final boolean newTableCreated = !this.tableExists(connection, eventMonitorManager.getEventMonitorName());
            if (newTableCreated) {
                if (!this.createEventMonitorTable(connection, eventMonitorManager.getEventMonitorName())) {
                    return EventMonitorManagementStatus.FAILURE;
                }
            }
            // ALREADY_EXISTS is returned only when both the remote monitor and the local table
            // already existed. If the remote side reports ALREADY_EXISTS but the table was missing
            // and has just been created, the result is CREATED. A remote CREATED with an existing
            // table also gives CREATED.
            return !newTableCreated && created == EventMonitorManagementStatus.ALREADY_EXISTS ? created
                    : EventMonitorManagementStatus.CREATED;
        } finally {
            connection.close();
        }
    }
    
    /**
     * @see com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManager#deleteEventMonitor(com.dalvaza.enovia.api.client.eventmonitor.EnoviaEventMonitorManager)
     */
    @Override
    public EventMonitorManagementStatus deleteEventMonitor(final EnoviaEventMonitorManager eventMonitorManager) throws Exception {
        // Delete in E6W
        final EventMonitorManagementStatus status = eventMonitorManager.deleteEventMonitor();
        // The local table is dropped only after the remote side reports DELETED; any other status
        // is passed through and the table is kept.
        if (status != EventMonitorManagementStatus.DELETED) {
            return status;
        }
        final Connection connection = this.getConnection();
        try {
            // A DROP error propagates as SQLException; the finally block still closes the
            // connection.
            final boolean tableDeleted = this.deleteEventMonitorTable(connection, eventMonitorManager.getEventMonitorName());
            if (tableDeleted) {
                return EventMonitorManagementStatus.DELETED;
            }
            return EventMonitorManagementStatus.FAILURE;
        } finally {
            connection.close();
        }
    }
    
    /**
     * @see com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManager#exists(com.dalvaza.enovia.api.client.eventmonitor.EnoviaEventMonitorManager)
     */
    @Override
    public boolean exists(final EnoviaEventMonitorManager eventMonitorManager) {
        // The remote check comes first, so no local connection is opened when the remote monitor
        // is absent.
        if (eventMonitorManager.exists() == false) {
            return false;
        }
        // Check in sqlite
        final Connection connection;
        // exists never throws: driver, connection and query errors are logged and reported as
        // false.
        try {
            connection = this.getConnection();
        } catch (final ClassNotFoundException e) {
            logger.error("Failed to load driver", e);
            return false;
        } catch (final SQLException e) {
            logger.error("Failed to load connection", e);
            return false;
        }
        try {
            return this.tableExists(connection, eventMonitorManager.getEventMonitorName());
        } catch (final SQLException e) {
            logger.error("Failed to run table exist query", e);
            return false;
        } finally {
            try {
                // A close failure is ignored because the result has already been decided.
                connection.close();
            } catch (final SQLException e) {
                // Not important
            }
        }
    }
    
    /**
     * @see com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManager#getEvents(QueryContainer,
     *      FcsConfiguration, EnoviaServerVersion,
     *      com.dalvaza.enovia.api.client.eventmonitor.EnoviaEventMonitorManager)
     */
    @Override
    public Iterable<Event> getEvents(final QueryContainer queryContainer,
            final FcsConfiguration configuration, final EnoviaServerVersion serverVersion,
            final EnoviaEventMonitorManager enoviaEventMonitorManager) throws Exception {
        // Remote events are fetched and persisted before the table is read, so the returned rows
        // include the batch just fetched.
        final EventsHolder eventsHolder = enoviaEventMonitorManager.getEvents();
        final Connection connection = this.getConnection();
        try {
            // markAsPersisted runs only when persistence succeeds; if an insert throws, the
            // exception propagates and the holder is left unmarked.
            if (this.persistEvents(connection, eventsHolder, enoviaEventMonitorManager.getEventMonitorName())) {
                eventsHolder.markAsPersisted();
            }
            // -1 selects rows whose READSTATUS is 0 instead of filtering by id.
            return this.getStoredEvents(connection, queryContainer, configuration, serverVersion,
                    enoviaEventMonitorManager.getEventMonitorName(), -1);
        } finally {
            connection.close();
        }
    }

    /**
     * @see com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManager#getEventsSince(QueryContainer,
     *      FcsConfiguration, EnoviaServerVersion,
     *      com.dalvaza.enovia.api.client.eventmonitor.EnoviaEventMonitorManager, long)
     */
    @Override
    public Iterable<Event> getEventsSince(final QueryContainer queryContainer,
            final FcsConfiguration configuration, final EnoviaServerVersion serverVersion,
            final EnoviaEventMonitorManager enoviaEventMonitorManager, final long eventId) throws Exception {
        final EventsHolder eventsHolder = enoviaEventMonitorManager.getEvents();
        final Connection connection = this.getConnection();
        try {
            // Persisting happens before the read, as in getEvents, so new rows with ids above
            // eventId are returned as well.
            if (this.persistEvents(connection, eventsHolder, enoviaEventMonitorManager.getEventMonitorName())) {
                eventsHolder.markAsPersisted();
            }
            // An eventId of 0 or less falls back to unread rows. A positive value returns every
            // row with a greater id, whatever its read status.
            return this.getStoredEvents(connection, queryContainer, configuration, serverVersion,
                    enoviaEventMonitorManager.getEventMonitorName(), eventId);
        } finally {
            connection.close();
        }
    }

    /**
     * @see com.dalvaza.enovia.api.client.eventmonitor.EventMonitorManager#markEventsAsRead(long)
     */
    @Override
    public void markEventsAsRead(final long eventId) throws Exception {
        // Only opens and closes a connection, events are not marked yet
        this.getConnection().close();
    }
    
    @Override
    public boolean isAvailable() {
        return false;
    }
    
    /**
     * Persists a events.
     * 
     * @param connection {@link Connection} Database connection.
     * @param eventsHolder {@link EventsHolder} Events to persist.
     * @param eventMonitorId {@link String} Event monitor id.
     * @return <code>true</code> if event has been persisted.
     * @throws Exception Unrecoverable error.
     */
    private boolean persistEvents(final Connection connection, final EventsHolder eventsHolder,
            final String eventMonitorId) throws Exception {
        // Add and update events are kept apart from deletes. They are inserted first, so within
        // one call their ids are lower than those of the delete rows.
        final List<Pair<EventType, MatrixObject<?, ?>>> addedOrUpdatedItems = Lists.newArrayList();
        final List<Pair<ObjectType, String>> deletedItems = Lists.newArrayList();
        // Convert into items
        for (final BusinessObject businessObject : eventsHolder.getEvents().getAddedBusinessObjects()) {
            addedOrUpdatedItems.add(Pair.of(EventType.ADD, (MatrixObject<?, ?>) businessObject));
        }
        for (final BusinessObject businessObject : eventsHolder.getEvents().getUpdatedBusinessObjects()) {
            addedOrUpdatedItems.add(Pair.of(EventType.UPDATE, (MatrixObject<?, ?>) businessObject));
        }
        for (final Relationship relationship : eventsHolder.getEvents().getAddedRelationships()) {
            addedOrUpdatedItems.add(Pair.of(EventType.ADD, (MatrixObject<?, ?>) relationship));
        }
        for (final Relationship relationship : eventsHolder.getEvents().getUpdatedRelationships()) {
            addedOrUpdatedItems.add(Pair.of(EventType.UPDATE, (MatrixObject<?, ?>) relationship));
        }
        for (final String businessObjectId : eventsHolder.getEvents().getDeletedBusinessObjectPhysicalIds()) {
            deletedItems.add(Pair.of(ObjectType.BUSINESS_OBJECT, businessObjectId));
        }
        for (final String relationshipId : eventsHolder.getEvents().getDeletedRelationshipPhysicalIds()) {
            deletedItems.add(Pair.of(ObjectType.RELATIONSHIP, relationshipId));
        }
        // Save in SQLITE
        try {
            // Each insert method commits on its own. The commit in the finally block below also
            // runs when an insert throws, so rows already written by the first call stay committed
            // if the second fails.
            this.addAddedOrUpdatedItems(connection, eventMonitorId, addedOrUpdatedItems);
            this.addDeletedItems(connection, eventMonitorId, deletedItems);
            return true;
        } finally {
            connection.commit();
        }
    }
    
    /**
     * Checks table existence.
     * 
     * @param connection {@link Connection} Connection to database.
     * @param tableName {@link String} Name of table.
     * @return <code>true</code> if table exists.
     * @throws SQLException Unexpected error while checking table.
     */
    private boolean tableExists(final Connection connection, final String tableName) throws SQLException {
        // Existence is probed with a query rather than catalog metadata. Any exception, not only
        // "no such table", is taken to mean the table is absent.
        final Statement statement = connection.createStatement();
        try {
            statement.executeQuery("SELECT COUNT("+ID_COLUMN+") FROM " + this.getTableName(tableName));
            // Success with no error means table exists
            return true;
        } catch (final Exception e) {
            // Table probably does not exists
            return false;
        } finally {
            statement.close();
        }
    }
    
    /**
     * Creates a new event monitor table.
     * 
     * @param connection {@link Connection} Connection to database.
     * @param tableName {@link String} Name of table.
     * @return <code>true</code> if table has been created.
     * @throws SQLException Unexpected error while creating table.
     */
    private boolean createEventMonitorTable(final Connection connection, final String tableName) throws SQLException {
        // Prepare data
        final String sqlQuery = "CREATE TABLE " + this.getTableName(tableName) + "(\n" + //
                "\t" + ID_COLUMN + " INTEGER,\n\t" + //
                EVENT_TYPE_COLUMN + " varchar(64),\n\t" + //
                OBJECT_TYPE_COLUMN + " VARCHAR(64),\n\t" + //
                CREATION_DATETIME_COLUMN + ",\n\t" + //
                OBJECT_PHYSICALID_COLUMN + " VARCHAR(128),\n\t" + //
                OBJECT_JSON_COLUMN + " TEXT,\n" + //
                "\t" + STATUS_COLUMN + " INTEGER,\n" + //
                "\t" + "PRIMARY KEY (" + ID_COLUMN + ")\n" + //
                ")";
        // Creation errors are logged and reported as false rather than thrown. The statement is
        // closed and a commit issued in every case.
        final Statement statement = connection.createStatement();
        // Now running query
        if (logger.isVerboseEnabled()) {
            logger.verbose("Creating table with sql '{}'", new Object[] { sqlQuery });
        }
        try {
            statement.executeUpdate(sqlQuery);
            return true;
        } catch (final SQLException e) {
            logger.error("An error has occured while creating table '{}' with sql '{}'",
                    new Object[] { this.getTableName(tableName), sqlQuery });
            logger.error("Table creation failure cause", e);
        } finally {
            statement.close();
            connection.commit();
        }
        return false;
    }
    
    /**
     * Deletes an event monitor table.
     * 
     * @param connection {@link Connection} Connection to database.
     * @param tableName {@link String} Name of table.
     * @return <code>true</code> if table has been dropped.
     * @throws SQLException Unexpected error while dropping table.
     */
    private boolean deleteEventMonitorTable(final Connection connection, final String tableName) throws SQLException {
        final Statement statement = connection.createStatement();
        try {
            // The table name is concatenated rather than bound, because JDBC parameters cannot
            // stand for identifiers. getTableName supplies the escaping.
            statement.execute("DROP TABLE " + this.getTableName(tableName));
            return true;
        } finally {
            statement.close();
            connection.commit();
        }
    }
    
    /**
     * Persists added or updated items.
     * 
     * @param connection {@link Connection} Connection to database.
     * @param tableName {@link String} Name of table.
     * @param items Iterable of added or updated matrix objects to persist.
     * @return <pre>true</pre> If all items has been persisted.
     * @throws Exception Unexpected error while persisting items.
     */
    private boolean addAddedOrUpdatedItems(final Connection connection, final String tableName,
            final Iterable<Pair<EventType, MatrixObject<?, ?>>> items) throws Exception {
        // Construct json and add data
        final List<Triplet<EventType, MatrixObject<?, ?>, String>> jsonItems = Lists.newArrayList();
        // Every object is serialized before the statement is prepared, so a serialization failure
        // throws before any row from this call is inserted.
        for (final Pair<EventType, MatrixObject<?, ?>> item : items) {
            final MatrixObjectHolder matrixObjectHolder = new MatrixObjectHolder(item.getValue1());
            jsonItems.add(Triplet.of(item.getValue0(), item.getValue1(), this.serializationManager.getSerializer()
                    .serialize(matrixObjectHolder)));
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("A number of {} matrix objects have been serialized to json", new Object[] { jsonItems.size() });
        }
        // Get current date
        final java.sql.Date date = DateTimeWrapper.now().toSQLDate();
        // Generate sql
        final String sqlQuery = "INSERT INTO " + this.getTableName(tableName) + //
                "(" + EVENT_TYPE_COLUMN + ", " + OBJECT_TYPE_COLUMN + ", " + CREATION_DATETIME_COLUMN + ", "
                + OBJECT_PHYSICALID_COLUMN + ", " + OBJECT_JSON_COLUMN + ", " + STATUS_COLUMN
                + ") VALUES (?, ?, ?, ?, ?, ?)";
        // Run query
        if (logger.isVerboseEnabled()) {
            logger.verbose("Adding items with prepared statement '{}'", new Object[] { sqlQuery });
        }
        final PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
        // Any update count of 0 or less turns the result false. For example, counts [1, 1, 0] give
        // false, and Statement.SUCCESS_NO_INFO (-2) also counts as a failure. An empty count array
        // leaves the result true.
        boolean addResult = true;
        try {
            for (final Triplet<EventType, MatrixObject<?, ?>, String> jsonItem : jsonItems) {
                // EVENT_TYPE_COLUMN
                preparedStatement.setString(1, jsonItem.getValue0().name());
                // OBJECT_TYPE_COLUMN
                preparedStatement.setString(2, jsonItem.getValue1().getObjectType().getRef().getObjectType().name());
                // CREATION_DATETIME_COLUMN
                preparedStatement.setDate(3, date);
                // OBJECT_PHYSICALID_COLUMN
                preparedStatement.setString(4, jsonItem.getValue1().getPhysicalId());
                // OBJECT_JSON_COLUMN
                preparedStatement.setString(5, jsonItem.getValue2());
                // STATUS_COLUMN
                preparedStatement.setInt(6, 0);
                // clearParameters after addBatch keeps values from leaking into the next row; all
                // six parameters are set again on each pass.
                preparedStatement.addBatch();
                preparedStatement.clearParameters();
            }
            final int[] updateCount = preparedStatement.executeBatch();
            for (final int i : updateCount) {
                if (i <= 0) {
                    addResult = false;
                }
            }
        } finally {
            preparedStatement.close();
            // The commit runs after close, and also when the batch throws.
            connection.commit();
        }
        return addResult;
    }
    
    /**
     * Persists deleted objects.
     * 
     * @param connection {@link Connection} Connection to database.
     * @param tableName {@link String} Name of table.
     * @param items Iterable of pair<type, physicalId> of deleted objects.
     * @return <pre>true</pre> If all items has been persisted.
     * @throws SQLException Unexpected error while persisting items.
     */
    private boolean addDeletedItems(final Connection connection, final String tableName,
            final Iterable<Pair<ObjectType, String>> items) throws SQLException {
        // Get current date
        final java.sql.Date date = DateTimeWrapper.now().toSQLDate();
        // Generate sql
        final String sqlQuery = "INSERT INTO " + this.getTableName(tableName) + //
                "(" + EVENT_TYPE_COLUMN + ", " + OBJECT_TYPE_COLUMN + ", " + CREATION_DATETIME_COLUMN + ", "
                + OBJECT_PHYSICALID_COLUMN + ", " + STATUS_COLUMN + ") VALUES (?, ?, ?, ?, ?)";
        // Run query
        if (logger.isVerboseEnabled()) {
            logger.verbose("Adding items with prepared statement '{}'", new Object[] { sqlQuery });
        }
        final PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
        boolean addResult = true;
        try {
            for (final Pair<ObjectType, String> item : items) {
                // EVENT_TYPE_COLUMN
                preparedStatement.setString(1, EventType.DELETE.name());
                // OBJECT_TYPE_COLUMN
                preparedStatement.setString(2, item.getValue0().name());
                // CREATION_DATETIME_COLUMN
                preparedStatement.setDate(3, date);
                // OBJECT_PHYSICALID_COLUMN
                preparedStatement.setString(4, item.getValue1());
                // STATUS_COLUMN
                preparedStatement.setInt(5, 0);
                preparedStatement.addBatch();
                preparedStatement.clearParameters();
            }
            // Same count check as for added items: any entry of 0 or less makes the result false.
            final int[] updateCount = preparedStatement.executeBatch();
            for (final int i : updateCount) {
                if (i <= 0) {
                    addResult = false;
                }
            }
        } finally {
            preparedStatement.close();
            connection.commit();
        }
        return addResult;
    }
    
    /**
     * Gets previously persisted events.
     * 
     * @param connection {@link Connection} Connection to database.
     * @param tableName {@link String} Name of table.
     * @param eventId Event id or <code>-1</code> to get all previously unread events.
     * @return {@link Iterable}<{@link Event}> Matching previously unread events. Or previously persisted events if eventId
     *         is greater than zero.
     * @throws Exception Unexpected error.
     */
    private Iterable<Event> getStoredEvents(final Connection connection, final QueryContainer queryContainer,
            final FcsConfiguration configuration, final EnoviaServerVersion serverVersion,
            final String tableName, final long eventId) throws Exception {
        // Search for current events
        final StringBuilder sqlQueryBuilder = new StringBuilder("select ").append(ID_COLUMN) //
                .append(", ").append(EVENT_TYPE_COLUMN) //
                .append(", ").append(CREATION_DATETIME_COLUMN) //
                .append(", ").append(OBJECT_PHYSICALID_COLUMN) //
                .append(", ").append(OBJECT_TYPE_COLUMN) //
                .append(", ").append(OBJECT_JSON_COLUMN) //
                .append(" FROM ").append(this.getTableName(tableName));
        // Selection rule: a positive eventId returns ids strictly greater than it, so 5 returns 6,
        // 7 and so on. Zero and negative values select unread rows instead.
        if (eventId > 0) {
            sqlQueryBuilder.append(" WHERE ").append(ID_COLUMN).append(">?");
        } else {
            sqlQueryBuilder.append(" WHERE ").append(STATUS_COLUMN).append("=0");
        }
        final PreparedStatement preparedStatement = connection.prepareStatement(sqlQueryBuilder.toString());
        final ImmutableList.Builder<Event> eventBuilder = ImmutableList.builder();
        try {
            if (eventId > 0) {
                preparedStatement.setLong(1, eventId);
            }
            // The result set is closed together with the statement in the finally block, as JDBC
            // specifies for statement close.
            final ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                final long id = resultSet.getLong(1);
                // valueOf throws IllegalArgumentException for any unknown stored name, in CMD here
                // and in OBJTYPE below. That aborts the whole read; no partial list is returned.
                final EventType eventType = EventType.valueOf(resultSet.getString(2));
                // Column indexes follow the select order: 1 ID, 2 CMD, 3 CREATIONDT, 4 OBJPHYSID,
                // 5 OBJTYPE, 6 OBJJSON.
                eventBuilder.add(this.getEvent(queryContainer, configuration, serverVersion, id,
                        DateTimeWrapper.newDateTime(resultSet.getDate(3)), eventType, resultSet.getString(4),
                        ObjectType.valueOf(resultSet.getString(5)), resultSet.getString(6)));
            }
        } finally {
            preparedStatement.close();
        }
        // The returned list is immutable and fully built, so it stays valid after the connection
        // is closed.
        return eventBuilder.build();
    }
    
    /**
     * Marks unread events up to given event as read.
     * 
     * @param connection {@link Connection} Connection to database.
     * @param tableName {@link String} Name of table.
     * @param eventId Event id to mark as read, all events older than event with given id will also be marked as read.
     * @return <code>true</code> if events were marked as read.
     * @throws SQLException Unexpected error.
     */
    private boolean markAsRead(final Connection connection, final String tableName, final long eventId) throws SQLException {
        // eventId is appended as a long, so no escaping is needed. Every row up to and including
        // it is marked; for example, 10 marks ids 1 to 10.
        final StringBuilder sqlQueryBuilder = new StringBuilder("UPDATE ").append(this.getTableName(tableName));
        sqlQueryBuilder.append(" SET ").append(STATUS_COLUMN).append("=1");
        sqlQueryBuilder.append(" WHERE ID<=").append(eventId);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Running mark as read update query '{}'", new Object[] { sqlQueryBuilder.toString() });
        }
        final Statement statement = connection.createStatement();
        try {
            statement.executeUpdate(sqlQueryBuilder.toString());
            return true;
        } finally {
            statement.close();
            connection.commit();
        }
    }
    
    /**
     * Gets normalized table name from given event monitor id.
     * 
     * @param tableName {@link String} Name of table.
     * @return {@link String} Normalized table name.
     */
    private String getTableName(final String tableName) {
        // escapeSql doubles single quotes and the result is then upper-cased. For example,
        // "my'mon" becomes "MY''MON". Monitor names that differ only in case map to the same
        // table.
        return StringUtils.upperCase(StringEscapeUtils.escapeSql(tableName));
    }

    /**
     * Builds an event from a stored row.
     * 
     * @param queryContainer {@link QueryContainer}
     * @param configuration {@link FcsConfiguration}
     * @param serverVersion {@link EnoviaServerVersion}
     * @param id Event id.
     * @param creationDateTime Date time when the event has been persisted.
     * @param eventType Event type.
     * @param physicalId Object physical id.
     * @param objectType Object type.
     * @param json Json version of the object.
     * @return {@link Event} The event.
     * @throws Exception Unsupported event or object type.
     */
    private Event getEvent(final QueryContainer queryContainer,
            final FcsConfiguration configuration, final EnoviaServerVersion serverVersion,
            final long id, final DateTimeWrapper creationDateTime, final EventType eventType,
            final String physicalId, final ObjectType objectType, final String json) throws Exception {
        // Check data validity
        if (eventType == EventType.ADD || eventType == EventType.UPDATE || eventType == EventType.DELETE) {
            // Supported
        } else {
            throw new Exception("Event type '" + eventType + "' is not supported, only event of types '" + EventType.ADD + "', '"
                    + EventType.UPDATE + "' and '" + EventType.DELETE + "'");
        }
        if (objectType == ObjectType.BUSINESS_OBJECT || objectType == ObjectType.RELATIONSHIP) {
            // Supported
        } else {
            throw new Exception("Object of type '" + objectType + "' is not supported only object of types '"
                    + ObjectType.BUSINESS_OBJECT + "' and '" + ObjectType.RELATIONSHIP + "' are supported");
        }
        // Delete rows are stored without JSON, so a delete event exposes only the physical id and
        // row metadata.
        if (eventType == EventType.DELETE) {
            return new DeleteEvent() {
                @Override
                public String getDeletedPhysicalId() {
                    return physicalId;
                }
                @Override
                public long getId() {
                    return id;
                }
                @Override
                public DateTimeWrapper getCreationDate() {
                    return creationDateTime;
                }
                @Override
                public EventType getEventType() {
                    return eventType;
                }
                @Override
                public ObjectType getObjectType() {
                    return objectType;
                }
            };
        }
        if (eventType == EventType.ADD || eventType == EventType.UPDATE) {
            if (objectType == ObjectType.BUSINESS_OBJECT) {
                final BusinessObject businessObject = null;
                return new AddOrUpdateEvent<BusinessObject>() {
                    @Override
                    public long getId() {
                        return id;
                    }
                    @Override
                    public DateTimeWrapper getCreationDate() {
                        return creationDateTime;
                    }
                    @Override
                    public EventType getEventType() {
                        return eventType;
                    }
                    @Override
                    public ObjectType getObjectType() {
                        return objectType;
                    }
                    @Override
                    public BusinessObject getMatrixObject() {
                        return businessObject;
                    }
                };
            }
            if (objectType == ObjectType.RELATIONSHIP) {
                final Relationship relationship = null;
                return new AddOrUpdateEvent<Relationship>() {
                    @Override
                    public long getId() {
                        return id;
                    }
                    @Override
                    public DateTimeWrapper getCreationDate() {
                        return creationDateTime;
                    }
                    @Override
                    public EventType getEventType() {
                        return eventType;
                    }
                    @Override
                    public ObjectType getObjectType() {
                        return objectType;
                    }
                    @Override
                    public Relationship getMatrixObject() {
                        return relationship;
                    }
                };
            }
        }
        throw new Exception("Unknown error (case not matched), failed to produce event");
    }
    
}
