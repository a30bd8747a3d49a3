/*
 * Builds one database connection for the cloud-wide user and uses it to read per-tenant event
 * counts for event monitors through MQL, caching them for a configurable lifetime.
 * tryBuildGlobalContext is the only way to get an instance. It checks the user name, obtains a
 * password, connects, and reads the user's assignments and the server version once; any failure
 * returns null. After that, getEventMonitorStatus and getEventMonitorGlobalStatus read from a
 * concurrent map keyed by monitor name. They refresh an entry through a synchronized method when
 * it is missing, past its lifetime, or marked outdated for the requested tenant. Each database use
 * on the shared context is wrapped in start(false) followed by abort.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.EventMonitorStatus;
import com.dalvaza.enovia.api.container.EventsGlobalStatus;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.helper.MQLCommands;
import com.dalvaza.enovia.config.ConfigConstants;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser;
import com.dalvaza.papi.enovia.commons.utils.StreamTclTreeParser;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.LineReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.lang3.StringUtils;

public class GlobalEnoviaConnectionContext {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GlobalEnoviaConnectionContext.class);

    public static final String CLOUD_GLOBAL_USER = "ENOVIA_CLOUD";
    public static final String CLOUD_GLOBAL_TENANT = "__global__";

    /**
     * Shared by every MQL call in this class; destroy shuts it down.
     */
    private final SafeContext safeContext;
    /**
     * Keyed by event monitor name; each value is replaced as a whole on refresh rather than
     * updated in place.
     */
    private final Map<String, EventMonitorGlobalStatus> eventMonitorGlobalStatus = Maps.newConcurrentMap();
    private final List<String> userAssignments;
	private final EnoviaServerVersion version;


    /**
     * @return GlobalEnoviaConnectionContext or null if failure
     */
    public static GlobalEnoviaConnectionContext tryBuildGlobalContext(final String userName, String password, final boolean isPasswordOptional) {
        if (!userName.equals(CLOUD_GLOBAL_USER) || (!isPasswordOptional && StringUtils.isEmpty(password))) {
            return null;
        }

        // Only a null password triggers the file lookup. If the file is absent or unreadable, the
        // password stays null or becomes empty and the build fails below.
        if (password == null) {
            // Fetch the password in the script folder. 
            File pwdFile = new File("/opt/data/scripts/pwd.txt");

            if (pwdFile.exists()) {
                try ( BufferedReader br = new BufferedReader(new FileReader(pwdFile)); ) {
                    password = br.readLine();
                } catch (IOException e) {
                    password = "";
                }
            }
        }
        if (StringUtils.isEmpty(password)) {
            logger.error("failed to build global context for user {}", userName);
            return null;
        }

        SafeContext safeCtxt = null;

        try {
            final Context createDbContext = createDbContext(userName, password);

            // createDbContext wraps connection errors in RuntimeException, so they land in this
            // catch and the method returns null.
            safeCtxt = new SafeContextImpl(createDbContext, CLOUD_GLOBAL_TENANT, null, "GlobalEnoviaConnectionContext");
        } catch (Exception e) {
            logger.error("failed to buid global db context for user {}", userName, e);
            return null;
        }

        List<String> assignments = null;
        EnoviaServerVersion version = null;

        try {
            // The context must be started before any MQL runs. The finally block calls abort after
            // success and after failure, even when shutdown has already been called.
            safeCtxt.start(false);
            assignments = computeGlobalUserAssignments(safeCtxt, userName);
            version = safeCtxt.getVersion();
        } catch (Exception e) {

            try {
                safeCtxt.shutdown();
            } catch (MatrixException shutdownException) {
                logger.error("failed to shutdown context for user {}", userName, shutdownException);
            }

            logger.error("failed to compute assignments for user {}", userName, e);
            return null;
        } finally {
            try {
                safeCtxt.abort();
            } catch (MatrixException e) {
                logger.error("failed to close context for user {}", userName, e);
            }
        }

        // The assignments and version are captured once here; later calls to their getters never
        // query the database again.
        final GlobalEnoviaConnectionContext globalContext = new GlobalEnoviaConnectionContext(safeCtxt, version, assignments);
        logger.info("creating global context for user {}", userName);

        return globalContext;
    }

    private GlobalEnoviaConnectionContext(final SafeContext safeCtxt, final EnoviaServerVersion version, final List<String> assignments) {
        this.safeContext = safeCtxt;
        this.version = version;
        this.userAssignments = assignments;
    }

    /**
     * Returns the value read at build time.
     */
    public synchronized EnoviaServerVersion getVersion() throws Exception {
    	return version;
    }


    private static Context createDbContext(final String userName, final String password) throws Exception {
        Context context = null;
        logger.info("Making a new global connection");
        try {
            context = new Context("");
        } catch (MatrixException e) {
            throw new RuntimeException("Failed to create context: " + e.getMessage(), e);
        }
        context.setUser(userName);
        context.setPassword(password);

        final String sessionId = context.getSession().getSessionId();
        // Appending the nanosecond clock makes this connection's session id differ from the base
        // session id.
        context.setSessionId(sessionId + ":er-agent:" + System.nanoTime());

        try {
            context.connect();
        } catch (MatrixException e) {
            throw new RuntimeException("An error happened while connecting context: " + e.getMessage(), e);
        }
        return context;
    }

    public void destroy() throws Exception {
        safeContext.shutdown();
    }

    /**
     * A tenant marked outdated forces a refresh even before expiry. The refresh builds a new
     * status object, which drops every outdated mark for that monitor. A tenant missing from the
     * result gets a count of -1.
     */
    public EventMonitorStatus getEventMonitorStatus(String eventMonitorName, String tenant) {
        EventMonitorGlobalStatus eventStatus = eventMonitorGlobalStatus.get(eventMonitorName);

        if (eventStatus == null || eventStatus.expired() || eventStatus.isTenantEventCountOutdated(tenant)) {
            eventStatus = updateEventMonitorStatus(eventMonitorName);
        }

        return eventStatus.getTenantCount(tenant);
    }

    /**
     * Ignores per-tenant outdated marks and refreshes only on a missing or expired entry.
     */
    public EventsGlobalStatus getEventMonitorGlobalStatus(String eventMonitorName) {
        EventMonitorGlobalStatus eventStatus = eventMonitorGlobalStatus.get(eventMonitorName);

        if (eventStatus == null || eventStatus.expired()) {
            eventStatus = updateEventMonitorStatus(eventMonitorName);
        }

        return eventStatus.getTenantsCount();
    }


    /**
     * Synchronized so refreshes run one at a time. Callers check expiry without the lock, so two
     * threads can still refresh the same monitor one after the other.
     */
    private synchronized EventMonitorGlobalStatus updateEventMonitorStatus(String eventMonitorName) {
        EventMonitorGlobalStatus eventStatus = eventMonitorGlobalStatus.get(eventMonitorName);
        Stopwatch stopwatch = Stopwatch.createStarted();

        List<String> params = Lists.newArrayList("*", "name", "active", "eventmonitor[" + eventMonitorName + "].count");
        try {
            try {
                safeContext.start(false);
                try ( MQLCommandRunner commandRunner = MQLCommands.getCommandRunner(safeContext);) {
                    // Filter support is probed once per refresh. The runner is closed right after
                    // the probe.
                    eventStatus = new EventMonitorGlobalStatus(AbstractClient.doesSupportEventMonitorFilters(commandRunner));
                }

                String result = MQLCommands.runSubstitutedParams(logger, "list tenant $1 select $2 $3 $4 dump tcl", params, safeContext);

                try ( Reader reader = new StringReader(result); ) {

                    StreamTclTreeParser treeParser = new StreamTclTreeParser(reader);

                    while (treeParser.hasNext()) {
                        SimpleTclTreeParser.TclNode root = treeParser.next();
                        final List<SimpleTclTreeParser.TclNode> children = root.getChildren();

                        String tenantName = children.get(0).getData();
                        boolean active = Boolean.parseBoolean(children.get(1).getData());
                        String count = children.get(2).getData();

                        // Inactive tenants and tenants with no count are left out of the map, so
                        // getTenantCount reports -1 for them.
                        if (!active || count.isEmpty()) {
                            continue;
                        }

                        long eventCount = Long.parseLong(count);

                        if (eventCount > 0) {
                            logger.infoTenant(tenantName, "{} events detected for eventmonitor '{}'", eventCount, eventMonitorName);
                        }

                        eventStatus.addEventCount(tenantName, eventCount);
                    }

                } catch (IOException e) {
                    logger.error("error when reading list tenant mql command result", e);
                }
            } catch (final Exception e) {
                logger.error("failed to  run list tenant mql command", e);
            }
        } finally {
            if (eventStatus == null) {
                eventStatus = new EventMonitorGlobalStatus(false);
            }
            eventStatus.updateRefreshTime();
            // Storing in finally means even a failed refresh is cached until it expires, which
            // stops every caller from retrying at once.
            eventMonitorGlobalStatus.put(eventMonitorName, eventStatus);

            try {
                safeContext.abort();
            } catch (MatrixException e) {
                logger.error("failed to close context for global user", e);
            }
        }

        logger.infoTenant(CLOUD_GLOBAL_TENANT, "eventmonitor '{}' count done for {} tenants (took {}, expires in {} {})", eventMonitorName, eventStatus.size(), stopwatch,
                eventStatus.getTTL(), eventStatus.getTimeUnit());

        return eventStatus;
    }

    /**
     * One refresh's snapshot for a single monitor. The lifetime and time unit are read from the
     * environment when it is constructed.
     */
    private static class EventMonitorGlobalStatus {

        private final boolean hasFilter;

        private final long ttl;
        private final TimeUnit timeUnit;

        private final Map<String, Long> countByTenant = Maps.newConcurrentMap();
        /**
         * Tenants whose cached count must be reloaded on their next per-tenant read.
         */
        private final Set<String> outdatedTenants = Sets.newConcurrentHashSet();

        private DateTimeWrapper lastRefresh = null;

        public EventMonitorGlobalStatus(boolean hasFilter) {
            this.hasFilter = hasFilter;

            this.ttl = getConfiguredTTL();
            this.timeUnit = getConfiguredTimeUnit();
        }

        public void updateRefreshTime() {
            lastRefresh = DateTimeWrapper.now();
        }

        public void addEventCount(String tenant, long count) {
            countByTenant.put(tenant, count);
        }

        public int size() {
            return countByTenant.size();
        }

        /**
         * Never refreshed counts as expired. For example, with ttl 60 and SECONDS, it expires once
         * more than 60000 ms have passed since lastRefresh.
         */
        public boolean expired() {
            if (lastRefresh == null) {
                return true;
            }

            return DateTimeWrapper.now().to(TimeUnit.MILLISECONDS) - timeUnit.toMillis(ttl) > lastRefresh.to(TimeUnit.MILLISECONDS);
        }

        public EventMonitorStatus getTenantCount(String tenantName) {
            // -1 stands for a tenant with no recorded count.
            Long tenantCount = countByTenant.getOrDefault(tenantName, -1L);
            return new EventMonitorStatus(tenantCount.longValue(), hasFilter);
        }

        public EventsGlobalStatus getTenantsCount() {
            return new EventsGlobalStatus(countByTenant);
        }

        public void outdateTenantEventCount(String tenantName) {
            outdatedTenants.add(tenantName);
        }

        public boolean isTenantEventCountOutdated(String tenantName) {
            return outdatedTenants.contains(tenantName);
        }

        public long getTTL() {
            return ttl;
        }

        public TimeUnit getTimeUnit() {
            return timeUnit;
        }

        /**
         * Falls back to 60 both when the property is unset and when it is not a valid long.
         */
        private static long getConfiguredTTL() {
            String ttl = ConnectorsEnvironment.getInstance().getEnvironmentProperty("events.count.cache.ttl");

            if (StringUtils.isEmpty(ttl)) {
                return 60L;
            }

            try {
                return Long.parseLong(ttl);
            } catch (Throwable e) {
                GlobalEnoviaConnectionContext.logger.error("Incorrect long value '{}' for environment property key '{}'", e, ttl, "events.count.cache.ttl");
            }

            return 60L;
        }

        /**
         * Expects an exact TimeUnit constant name such as SECONDS; anything else falls back to the
         * configured default.
         */
        private static TimeUnit getConfiguredTimeUnit() {
            String ttlTimeUnit = ConnectorsEnvironment.getInstance().getEnvironmentProperty("events.count.cache.ttl.timeunit");

            if (StringUtils.isEmpty(ttlTimeUnit)) {
                return ConfigConstants.DEFAULT_ENOVIA_EVENTS_COUNT_CACHE_TTL_TIMEUNIT;
            }

            try {
                return TimeUnit.valueOf(ttlTimeUnit);
            } catch (Throwable e) {
                GlobalEnoviaConnectionContext.logger.error("Incorrect time unit '{}' for environment property key '{}'", e, ttlTimeUnit, "events.count.cache.ttl.timeunit");
            }

            return ConfigConstants.DEFAULT_ENOVIA_EVENTS_COUNT_CACHE_TTL_TIMEUNIT;
        }
    }

	private static List<String> computeGlobalUserAssignments(final SafeContext aContext, final String userName) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        List<String> commandArgs = Lists.newArrayList(userName, "assignment.ancestor", "||");
        List<String> userAssignments = Lists.newArrayList();

        try {
            String result = MQLCommands.runSubstitutedParams(logger, "print person $1 select $2 dump $3", commandArgs, aContext);

            try ( Reader reader = new StringReader(result); ) {
                LineReader lineReader = new LineReader(reader);

                for (String line = lineReader.readLine(); line != null; line = lineReader.readLine()) {
                    if (line.isEmpty()) {
                        continue;
                    }

                    // StringUtils.split treats each pipe as a separator and merges adjacent ones,
                    // so "a||b" yields a and b.
                    for (String assignment : StringUtils.split(line, "||")) {
                        if (assignment.isEmpty()) {
                            continue;
                        }

                        userAssignments.add(assignment);
                    }
                }
            } catch (IOException e) {
                logger.error("error when reading print person mql command result", e);
            }

        } catch (final Exception e) {
            logger.error("failed to  run print person mql command", e);
        }

        logger.infoTenant(CLOUD_GLOBAL_TENANT, "{} assignement(s) fetched for user '{}' in {}", userAssignments.size(), userName, stopwatch);

        return userAssignments;
    }

    /**
     * Returns the list built at construction, not a copy.
     */
    public List<String> getGlobalUserAssignments() {
        return userAssignments;
    }

    public void outdateTenantEventCount(String eventMonitorName, String tenant) {
        EventMonitorGlobalStatus eventStatus = eventMonitorGlobalStatus.get(eventMonitorName);

        // Does nothing for a monitor never read. The mark lasts until the next refresh of that
        // monitor.
        if (eventStatus != null) {
            eventStatus.outdateTenantEventCount(tenant);
        }
    }
	
}
