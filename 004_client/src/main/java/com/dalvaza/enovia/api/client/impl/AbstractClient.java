/*
 * Implements the shared half of an ENOVIA client: run picks a path for each command by its runtime
 * class, either handling it here through MQL command runners, pooled connections and reflective
 * calls, or passing it to the first accepting command holder, or to the subclass hook runSpecific.
 * Event monitor commands are refused with an EnoviaException unless the server version lists the
 * EVENT_MONITOR feature. Create, delete and clear turn into MQL statements committed on the same
 * runner that queried the monitor. A data model cache is built lazily under the instance lock and
 * reused by later commands. Every run call moves the counters and the last-active time that
 * subclasses read through the protected getters.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.CommandResultWrapper;
import com.dalvaza.enovia.api.client.command.impl.CacheSymbolicNamesCommand;
import com.dalvaza.enovia.api.client.command.impl.CheckEventsCommand;
import com.dalvaza.enovia.api.client.command.impl.CommandResults;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.client.command.impl.GetEventsCommand;
import com.dalvaza.enovia.api.client.command.impl.GetEventsGlobalStatusCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPolicyCommand;
import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand;
import com.dalvaza.enovia.api.client.command.impl.RunJPOCommand;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.client.config.impl.DmpClientFactoryConfig;
import com.dalvaza.enovia.api.command.CommandHolder;
import com.dalvaza.enovia.api.command.impl.AdminTypePropertyCommandHolder;
import com.dalvaza.enovia.api.command.impl.GetAccessListCommandHolder;
import com.dalvaza.enovia.api.container.CacheSymbolicNamesResult;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.EventMonitorManagementResult;
import com.dalvaza.enovia.api.container.EventMonitorManagementStatus;
import com.dalvaza.enovia.api.container.EventMonitorStatus;
import com.dalvaza.enovia.api.container.EventsGlobalStatus;
import com.dalvaza.enovia.api.container.JpoRunResult;
import com.dalvaza.enovia.api.container.MQLCommandResult;
import com.dalvaza.enovia.api.container.helper.ClientSecurityTokenHelper;
import com.dalvaza.enovia.api.container.helper.ClosingHelper;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.error.EnoviaErrorCodes;
import com.dalvaza.enovia.api.error.EnoviaException;
import com.dalvaza.enovia.api.security.Policy;
import com.dalvaza.enovia.api.security.PolicyParser;
import com.dalvaza.enovia.commons.config.EnvironmentBasedCacheTTLConfig;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import com.dalvaza.papi.enovia.commons.utils.StreamTclTreeParser;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.LineReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import matrix.db.Context;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This abstract class is the base class allowing managing Enovia commands and connections
 */
public abstract class AbstractClient implements Client {

    /**
     * The logger.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper
            .getFrameWorkLoggerWrapper(AbstractClient.class);

    /**
     * Returned as is by getAvailableCommandClasses; the set is immutable, so subclasses can read
     * it but cannot add to it.
     */
    private static final Set<Class<?>> AVAILABLE_COMMAND_CLASSES =
            ImmutableSet.<Class<?>>builder().add(
                    GetDataModelCommand.class
                    , ManageEventMonitorCommand.class
                    , GetEventsCommand.class
                    , RunMQLCommand.class
                    , RunJPOCommand.class
            ).build();

    /**
     * Holder for command holders
     */
    private static final List<CommandHolder<?, ? extends Command<?>>> COMMAND_HOLDERS =
            ImmutableList.<CommandHolder<?, ?>>builder().add(
                    new GetAccessListCommandHolder()
                    , new AdminTypePropertyCommandHolder()
            ).build();

    /**
     * The connections factory
     */
    private final AbstractEnoviaConnectionFactory connectionFactory;

    /**
     * The global connection context
     */
    private final GlobalEnoviaConnectionContext globalConnectionContext;

    /**
     * The detected version of the Enovia
     */
    private final EnoviaServerVersion enoviaServerVersion;

    /**
     * The client configuration
     */
    private final DmpClientFactoryConfig dmpClientFactoryConfig;

    /**
     * The data model
     */
    private volatile DataModelCache dataModel;

    /**
     * total number of api calls
     */
    private final AtomicInteger apiCallsCounts = new AtomicInteger(0);

    /**
     * total number of queries
     */
    private final AtomicInteger queryCounts = new AtomicInteger(0);

    /**
     * the last active data time
     */
    private final AtomicLong lastActiveDateTime;

    /**
     * the main executing service
     */
    protected final ExecutorService service;

    /**
     * The mql command to retrieve matrix type information
     */
    private static final String LIST_POLICY_MQL_COMMAND = "list policy $1 select";

    /**
     * The selectables to fill the access mask list in case of Access resolution
     */
    private static final String[] LIST_POLICY_VARS = new String[]{
            "allstate.publicaccess",
            "allstate.owneraccess",
            "state.publicaccess",
            "state.owneraccess",
            "allstate.access",
            "state.access",
            "allstate.filter",
            "state.filter"};

    /**
     * The CV graph manager
     */
    private final CVGraphManager<?> cvGraphManager;

    /**
     * Standard constructor
     *
     * @param connectionFactory       factory for getting Enovia connections
     * @param globalConnectionContext global connection context
     * @param enoviaServerVersion     the version of the Enovia server
     * @param dmpClientFactoryConfig  dmp client configuration
     * @param service                 the executor service
     */
    protected AbstractClient(
            String userName,
            String password,
            String host,
            String virtualHost,
            AbstractEnoviaConnectionFactory connectionFactory,
            GlobalEnoviaConnectionContext globalConnectionContext,
            EnoviaServerVersion enoviaServerVersion,
            CVGraphManager<?> cvGraphManager,
            DmpClientFactoryConfig dmpClientFactoryConfig,
            ExecutorService service) {
        // The last-active time starts at construction, in milliseconds, so a client that never ran
        // a command still reports a defined time through getLastActiveDateTimeInternal.
        this.lastActiveDateTime =
                new AtomicLong(DateTimeWrapper.now().to(TimeUnit.MILLISECONDS));
        // No data model is loaded here; getDataModelCache builds it on first need, and until then
        // the runSpecific branch of run receives null.
        this.dataModel = null;

        this.connectionFactory = connectionFactory;
        this.globalConnectionContext = globalConnectionContext;
        this.enoviaServerVersion = enoviaServerVersion;
        this.dmpClientFactoryConfig = dmpClientFactoryConfig;
        // The executor is protected so subclasses share it; in this class it runs the background
        // events fetcher.
        this.service = service;

        this.cvGraphManager = cvGraphManager;
        // The user name, host and virtual host are only handed to the CV graph manager with the
        // server version, and this client keeps no field for them. A null cvGraphManager makes
        // this call throw NullPointerException, and the tenant it returns later labels the log
        // lines and the data model cache.
        this.cvGraphManager.setContext(enoviaServerVersion, userName, host, virtualHost);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> CommandResult<R> run(C command)
            throws Exception {
        // queryCounts rises by one per run call, while apiCallsCounts gets one here and one more
        // inside the data model, event monitor, events, check and global status branches. A
        // GetDataModelCommand therefore adds one query and two API calls.
        queryCounts.incrementAndGet();

        apiCallsCounts.incrementAndGet();
        // Stamped before dispatch, so a command that throws below still moves the last-active
        // time.
        lastActiveDateTime.set(DateTimeWrapper.now().to(TimeUnit.MILLISECONDS));

        // Branches are tried in order with instanceof, so a subclass of one of these command
        // classes is caught by the first matching branch before any command holder or runSpecific
        // can see it.
        if (command instanceof GetDataModelCommand) {
            // get Data Model Command
            GetDataModelCommand cmd = GetDataModelCommand.class.cast(command);
            // getDataModelCache keeps the cached model unless the command's start time is non-zero
            // and newer than the cache's own, so a start time of zero always accepts what is
            // cached.
            apiCallsCounts.incrementAndGet();

            // return cached data model, or compute it
            return getCommandResult((R) getDataModelCache(cmd.getStartTime()));


        } else if (command instanceof ManageEventMonitorCommand) {
            apiCallsCounts.incrementAndGet();

            // The feature set depends only on the server version fixed at construction, so this
            // gate gives the same answer for the whole life of the client.
            if (!EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.EVENT_MONITOR)) {
                throw new EnoviaException("Event monitor is not supported by your Enovia version",
                        EnoviaErrorCodes.UnsupportedFeature(EnoviaFeatures.EVENT_MONITOR, enoviaServerVersion)
                );
            } else {
                ManageEventMonitorCommand cmd = ManageEventMonitorCommand.class.cast(command);

                // Event monitor is supported
                final EventMonitorManagementStatus status;
                // A sub-command other than CREATE, DELETE or CLEAR yields FAILURE rather than an
                // exception; exceptions the helpers do not catch themselves, such as the
                // empty-name precondition, propagate out of run.
                switch (cmd.getCommand()) {
                    case CREATE: {
                        status = createEventMonitor(cmd);
                        break;
                    }
                    case DELETE: {
                        status = deleteEventMonitor(cmd.getEventMonitorName());
                        break;
                    }
                    case CLEAR: {
                        status = clearEventMonitor(cmd.getEventMonitorName());
                        break;
                    }
                    default: {
                        status = EventMonitorManagementStatus.FAILURE;
                        break;
                    }
                }
                // The status is held in a final local so the anonymous result can return it later,
                // and it is wrapped as a single-value result.
                return getCommandResult((R) new EventMonitorManagementResult() {
                    @Override
                    public EventMonitorManagementStatus getCreationStatus() {
                        return status;
                    }
                });
            }
        } else if (command instanceof GetEventsCommand) {
            apiCallsCounts.incrementAndGet();

            // Check that event monitor is supported
            if (!EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.EVENT_MONITOR)) {
                throw new EnoviaException("Event monitor is not supported by your Enovia version",
                        EnoviaErrorCodes.UnsupportedFeature(EnoviaFeatures.EVENT_MONITOR, enoviaServerVersion)
                );
            } else {
                // The global status is outdated
                final GetEventsCommand getEventsCommand = (GetEventsCommand) command;
                // The callback only marks this tenant's event count for the monitor name as
                // outdated in the global context, and does nothing when there is no global
                // context; the fetcher receives it and decides when to call it.
                Runnable outdateTenantEventCount =
                        new Runnable() {

                            @Override
                            public void run() {
                                if (globalConnectionContext != null) {
                                    globalConnectionContext.
                                            outdateTenantEventCount(getEventsCommand.getEventMonitorName(),
                                                    cvGraphManager.getTenant());
                                }
                            }
                        };
                // The fetcher is both the background task and the CommandResult handed back, so
                // run returns at once while the executor is still fetching; it is given the config
                // and the connection factory rather than a connection from this method.
                EnoviaV6R2013xOrHigherEventsFetcher eventFetcher =
                        new EnoviaV6R2013xOrHigherEventsFetcher(
                                dmpClientFactoryConfig, connectionFactory
                                , getEventsCommand.getEventMonitorName()
                                , cvGraphManager.getTenant()
                                , getEventsCommand.getVault()
                                , getEventsCommand.getQueryContainer()
                                , outdateTenantEventCount
                        );

                // Transformations in a background thread
                service.execute(eventFetcher);
                return (CommandResult<R>) eventFetcher;
            }

        } else if (command instanceof CheckEventsCommand) {
            // CheckEventsCommand and GetEventsGlobalStatusCommand pass the same feature gate
            // before delegating, and their helpers substitute a default status when no source
            // supplies one.
            apiCallsCounts.incrementAndGet();

            // Check that event monitor is supported
            if (!EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.EVENT_MONITOR)) {
                throw new EnoviaException("Event monitor is not supported by your Enovia version",
                        EnoviaErrorCodes.UnsupportedFeature(EnoviaFeatures.EVENT_MONITOR, enoviaServerVersion)
                );
            } else {
                return (CommandResult<R>)
                        runCheckEventsCommand((CheckEventsCommand) command);
            }

        } else if (command instanceof GetEventsGlobalStatusCommand) {
            apiCallsCounts.incrementAndGet();

            // Check that event monitor is supported
            if (!EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.EVENT_MONITOR)) {
                throw new EnoviaException("Event monitor is not supported by your Enovia version",
                        EnoviaErrorCodes.UnsupportedFeature(EnoviaFeatures.EVENT_MONITOR, enoviaServerVersion)
                );
            } else {
                return (CommandResult<R>)
                        runGetEventMonitorGlobalStatusCommand((GetEventsGlobalStatusCommand) command);
            }
        } else if (command instanceof RunMQLCommand) {
            // MQL, JPO, policy and symbolic-name commands get no extra API-call increment and no
            // version gate.
            return (CommandResult<R>)
                    runMQLCommand((RunMQLCommand) command);
        } else if (command instanceof RunJPOCommand) {
            return (CommandResult<R>)
                    runJPOCommand((RunJPOCommand) command);
        } else if (command instanceof GetPolicyCommand) {
            // Policies are read for every name through the '*' argument, whatever the command
            // carries.
            return (CommandResult<R>)
                    runGetPolicyCommand(service);
        } else if (command instanceof CacheSymbolicNamesCommand) {
            // Symbolic names are resolved through reflection on a pooled connection, not through
            // an MQL runner.
            return (CommandResult<R>)
                    runCacheSymbolicNames(CacheSymbolicNamesCommand.class.cast(command));
        } else {
            // Check if there is a command holder accepting this command
            Optional<CommandHolder<R, C>> commandHolder = getCommandHolder(command);
            // Holder path: the runner is taken first and the connection second, so when getting
            // the connection fails the runner is closed before the exception is rethrown and
            // nothing is left open.
            if (commandHolder.isPresent()) {
                // run the holder
                // get a command runner
                MQLCommandRunner mqlCommandRunner = getMQLCommandRunner(command.getName());


                // get a connection
                SafeContext context;
                try {
                    context = connectionFactory.getEnoviaConnection(command.getName());
                } catch (Exception e) {
                    mqlCommandRunner.close();
                    throw e;
                }
                try {

                    // getDataModelCache(0) reuses any cached model and builds one only when none
                    // exists, so the holder always receives a date-time parser, even on the first
                    // command of the client.
                    return commandHolder.get().run(command
                            , enoviaServerVersion
                            , getDataModelCache(0).getENOVIADateTimeParser()
                            , context
                            , mqlCommandRunner
                    );
                } finally {
                    // Cleanup closes the runner and logs a failure to do so, then returns the
                    // connection in an inner finally, so the pool gets it back even when closing
                    // throws.
                    boolean somethingGotWrong = false;
                    try {
                        // close the commands running and the context
                        mqlCommandRunner.close();
                    } catch (Throwable t) {
                        somethingGotWrong = true;
                        logger.errorTenant(this.cvGraphManager.getTenant(), "Cannot close MQL command runner", t);
                    } finally {
                        connectionFactory.returnConnection(context);
                    }

                    // This throw sits in the outer finally, so when closing failed it takes the
                    // place of both the holder's result and any exception the holder threw; the
                    // closing error itself is only in the log.
                    if (somethingGotWrong) {
                        throw new Exception("An error has occured while releasing resources on execution of command '"
                                + command.getClass().getName() + "'");
                    }
                }
            } else {
                // for each command
                return new CommandResultWrapper<R>(
                        runSpecific(dataModel, command, cvGraphManager.getTenant())) {
                    //Needed for stats
                    @Override
                    public R next() throws Exception {
                        // Each item pulled from a subclass result counts as one more API call and
                        // refreshes the last-active time, so a long result stream keeps the client
                        // marked active while it is read.
                        lastActiveDateTime.set(DateTimeWrapper.now().to(TimeUnit.MILLISECONDS));
                        apiCallsCounts.incrementAndGet();

                        return super.next();
                    }

                    @Override
                    public void close()
                            throws Exception {
                        super.close();
                        // After the wrapper's own close, its result field is also passed to
                        // ClosingHelper.close.
                        ClosingHelper.close(result);
                    }
                };
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getUserAssignments() throws IOException {
        // With a global context the assignments come from it alone; otherwise
        // ClientSecurityTokenHelper resolves them for this client and the connected user login.
        if (globalConnectionContext != null) {
            return globalConnectionContext.getGlobalUserAssignments();
        } else {
            return ClientSecurityTokenHelper.getUserAssignments(this, getConnectedUserLogin());
        }
    }


    /**
     * Run the {@link GetPolicyCommand}
     *
     * @param service the executor service
     * @return the policies
     */
    private CommandResult<Policy> runGetPolicyCommand(ExecutorService service)
            throws Exception {
        // run commands
        StringBuilder mqlCommandBuilder = new StringBuilder(LIST_POLICY_MQL_COMMAND);
        // Adds one placeholder per selectable after $1: with eight selectables iPolicy runs 0 to 7
        // and appends $2 through $9, so the text ends as 'list policy $1 select $2 $3 $4 $5 $6 $7
        // $8 $9;'.
        for (int iPolicy = 0; iPolicy < LIST_POLICY_VARS.length; iPolicy++) {
            mqlCommandBuilder.append(" $").append(iPolicy + 2);
        }
        mqlCommandBuilder.append(';');

        // Arguments line up with the placeholders: '*' fills $1 and the selectables fill $2 to $9
        // in array order, so reordering LIST_POLICY_VARS changes which selectable sits at each
        // position.
        List<String> mqlArgs = Lists.newArrayListWithCapacity(1 + LIST_POLICY_VARS.length);
        mqlArgs.add("*");
        mqlArgs.addAll(Arrays.asList(LIST_POLICY_VARS));

        // The runner and the reader are both closed when this block exits, after
        // PolicyParser.parse has returned; the result iterates over the parsed list and is also
        // handed the reader.
        try (
                MQLCommandRunner mqlCommandRunner = connectionFactory.getCommandRunner("GetPolicy");
                Reader in = mqlCommandRunner.run(new RunMQLCommand(mqlCommandBuilder.toString(), mqlArgs, false, true));
        ) {
            return CommandResults.iterator(new PolicyParser(in).parse().iterator(), in);
        }
    }

    /**
     * Run the {@link CacheSymbolicNamesCommand}
     *
     * @return the result
     */
    private CommandResult<CacheSymbolicNamesResult> runCacheSymbolicNames(
            CacheSymbolicNamesCommand cacheSymbolicNamesCommand)
            throws Exception {
        // using reflection !
        Class enoviaResourceBundle = Class.forName("com.matrixone.apps.domain.util.EnoviaResourceBundle");
        // The ENOVIA resource bundle class is found by name at run time: if it is not on the class
        // path Class.forName throws ClassNotFoundException, and a missing method gives
        // NoSuchMethodException, both before any connection is taken.
        final Method getAttributeI18NStringMethod = enoviaResourceBundle.getMethod("getAttributeI18NString",
                Context.class,
                String.class,
                String.class);
        final Method getBundleMethod = enoviaResourceBundle.getMethod("getBundle",
                Context.class,
                String.class,
                String.class);

        // The connection is taken only after reflection succeeded, and the finally below returns
        // it whether translating succeeds or throws.
        SafeContext safeContext = connectionFactory.getEnoviaConnection("CacheSymbolicNames");
        try {
            final Context context = safeContext.getContext();

            final String[][] attrNames;
            // Each attribute becomes a two-element row [name, name] whose second slot is
            // overwritten with the translation below. For attributes Weight and Color, in set
            // iteration order, the rows start as [Weight, Weight] and [Color, Color].
            if (cacheSymbolicNamesCommand.getAttributeNames().isEmpty()) {
                attrNames = new String[0][];
            } else {
                attrNames = new String[cacheSymbolicNamesCommand.getAttributeNames().size()][];
                int i = 0;
                for (String attrName : cacheSymbolicNamesCommand.getAttributeNames()) {
                    attrNames[i++] = new String[]{attrName, attrName};
                }
            }

            for (int i = 0; i < attrNames.length; i++) {
                if (logger.isVerboseEnabled()) {
                    logger.verboseTenant(cvGraphManager.getTenant(),
                            "Invoking command '{}' on attribute='{}' with language='{}'",
                            cacheSymbolicNamesCommand.getClass().getName(),
                            attrNames[i][0],
                            cacheSymbolicNamesCommand.getLanguage());
                }

                // The static method is invoked with a null receiver and the arguments context,
                // attribute name and language, in the order of the getMethod signature above; a
                // null return leaves null in the row.
                attrNames[i][1] = (String) getAttributeI18NStringMethod.invoke(null, context,
                        attrNames[i][0],
                        cacheSymbolicNamesCommand.getLanguage());
            }

            final ResourceBundle bundle;
            // A null or empty bundle name skips the lookup, and the result then carries an empty
            // bundle array rather than null.
            if (Strings.isNullOrEmpty(cacheSymbolicNamesCommand.getResourceBundleName())) {
                bundle = null;
            } else {
                bundle = (ResourceBundle) getBundleMethod.invoke(null, context,
                        cacheSymbolicNamesCommand.getResourceBundleName(),
                        cacheSymbolicNamesCommand.getLanguage());
            }

            final String[][] bundleEntries;
            if (bundle == null) {
                bundleEntries = new String[0][];
            } else {
                // Bundle rows are [key, value] pairs in keySet order; keySet also holds keys of
                // parent bundles, and getString throws MissingResourceException or
                // ClassCastException when a value is missing or not a string.
                Set<String> keys = bundle.keySet();
                bundleEntries = new String[keys.size()][];
                int i = 0;
                for (String key : keys) {
                    bundleEntries[i++] = new String[]{key, bundle.getString(key)};
                }
            }

            // The arrays built here are captured as they are, so every caller of the result reads
            // the same arrays.
            return CommandResults.single(new CacheSymbolicNamesResult() {
                @Override
                public String[][] getAttributeNames() {
                    return attrNames;
                }

                @Override
                public String[][] getResourceBundleContent() {
                    return bundleEntries;
                }
            });
        } finally {
            connectionFactory.returnConnection(safeContext);
        }


    }

    /**
     * Get a command holder for the command
     *
     * @param command the command
     * @param <R>     type of the result
     * @param <C>     type of the command
     * @return the holder
     */
    private <R, C extends Command<R>> Optional<CommandHolder<R, C>> getCommandHolder(C command) {
        // Holders are tested in COMMAND_HOLDERS order and the first that accepts wins, so a
        // command both would accept goes to GetAccessListCommandHolder. The raw casts drop the
        // wildcard types so the Optional can be typed by the caller's R and C.
        for (CommandHolder<?, ?> commandHolder : COMMAND_HOLDERS) {
            // explicit cast by infering the element of the command holder
            if (((CommandHolder) commandHolder).acceptCommand(command)) {
                return (Optional) Optional.of(commandHolder);
            }
        }
        return Optional.absent();
    }

    /**
     * Run the {@link RunMQLCommand}
     *
     * @param runMQLCommand the MQL command to run
     * @return string output of the command
     */
    private CommandResult<MQLCommandResult> runMQLCommand(final RunMQLCommand runMQLCommand) throws Exception {
        // The runner outlives this method when the result is streamed; it is closed here only if
        // run fails, and otherwise the wrapping reader owns it.
        final MQLCommandRunner mqlCommandRunner = connectionFactory.getCommandRunner("RunMQLCommand");
        final Reader output;
        try {
            output = mqlCommandRunner.run(runMQLCommand);
        } catch (Exception e) {
            mqlCommandRunner.close();
            throw e;
        }
        // The wrapping reader passes reads to the runner's output, and its close does the
        // follow-up in a fixed order: commit if the command asks for it, close the output, then
        // close the runner. The nested finally blocks keep the later steps running when an earlier
        // one throws, and a failure to close the runner is logged, not thrown.
        Reader reader = new Reader() {

            @Override
            public int read(char[] cbuf, int off, int len)
                    throws IOException {
                return output.read(cbuf, off, len);
            }

            @Override
            public void close() throws IOException {
                try {
                    try {
                        // The commit happens at close time, after the output has been consumed, so
                        // a streamed command is only committed when the caller closes its reader.
                        if (runMQLCommand.isCommitAfterRun()) {
                            logger.infoTenant(cvGraphManager.getTenant(),
                                    "Command '{}' requires a commit",
                                    runMQLCommand);
                            mqlCommandRunner.commit();
                        }
                    } finally {
                        // close the reader
                        output.close();
                    }
                } finally {
                    try {
                        // close MQL command runner
                        mqlCommandRunner.close();
                    } catch (Exception e) {
                        logger.error("failed to close MQL Command runner", e);
                    }
                }
            }
        };

        // Streamed: the caller gets the wrapping reader and must close it to commit and free the
        // runner. Otherwise the whole output is copied into memory, the reader is closed at once,
        // committing if asked, and the result reads from a StringReader over the copy.
        if (runMQLCommand.isResultStreamed()) {
            return CommandResults.single(new MQLCommandResult(runMQLCommand.getMql(), reader));
        } else {
            try {
                // All result is converted into a
                // string and the return is then transmitted to MQL Command Result
                StringWriter sw = new StringWriter();
                IOUtils.copy(reader, sw);
                return CommandResults.single(new MQLCommandResult(runMQLCommand.getMql(), new StringReader(sw.toString())));
            } finally {
                // close of the output
                reader.close();
            }
        }
    }

    /**
     * Run the {@link RunJPOCommand}
     *
     * @param runJPOCommand the JPO to run
     * @return result of the JPO command
     */
    private CommandResult<JpoRunResult> runJPOCommand(RunJPOCommand runJPOCommand) throws Exception {
        final Process jpoCommand;

        final File resultFile = null;
        // The process runs the mql script under MATRIXHOME with -t and -c and one statement that
        // sets the context user and executes the program, with the name and each argument quoted
        // by quoteMql and joined by spaces. For program P and arguments a and b the statement is
        // "set context user creator; execute program 'P' 'a' 'b';". If MATRIXHOME is unset, getenv
        // returns null and new StringBuilder(null) throws NullPointerException.
        String[] commandLine = new String[]{
                //The MQL command
                new StringBuilder(System.getenv("MATRIXHOME")).append("/scripts/mql").toString(),
                "-t",
                "-c",
                new StringBuilder("set context user creator; execute program ")
                        .append(quoteMql(runJPOCommand.getProgramName()))
                        .append(" ")
                        .append(Joiner.on(" ").join(Iterables.transform(
                                        runJPOCommand.getArguments(),
                                        new Function<String, String>
                                                () {
                                            @Override
                                            public String apply(String s) {
                                                return quoteMql(s);
                                            }
                                        }
                                )
                        ))
                        .append(";").toString()
        };

        logger.infoTenant(cvGraphManager.getTenant(), "Running command line '{}'",
                Joiner.on(" ").join(Lists.newArrayList(commandLine)));
        // redirectErrorStream(true) merges the child's error output into its standard output, so
        // the text read below holds both in the order they were written.
        jpoCommand = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, which keeps the child from blocking on a full
        // output pipe; waitFor then only waits for the exit, and the exit code is not checked.
        final String result = getResultAsString(jpoCommand, resultFile);
        jpoCommand.waitFor();
        // Failure is judged from the text alone: output containing 'Error: #' becomes an exception
        // carrying the command line and the output, and any other output is returned as the result
        // string.
        if (!StringUtils.contains(result, "Error: #")) {
            return CommandResults.single(new JpoRunResult() {
                @Override
                public String getResult() {
                    return result;
                }
            });
        } else {
            throw new Exception("An error has occured while running '"
                    + Joiner.on(" ").join(commandLine)
                    + "' : "
                    + result
            );
        }
    }

    /**
     * Quotes a program name or argument as one MQL word, in single quotes, or in double quotes when
     * it holds a single quote, so a separator, space or brace in it stays inside the word.
     */
    private static String quoteMql(String value) {
        // A value holding both quote kinds cannot be wrapped in either, so it is refused with
        // IllegalArgumentException before any process starts.
        if (StringUtils.contains(value, '\'') && StringUtils.contains(value, '"')) {
            throw new IllegalArgumentException("Cannot quote '" + value + "' for MQL: it holds both quote characters");
        }
        // Examples: abc becomes 'abc', it's becomes "it's", and a value holding only double quotes
        // gets single quotes. A null value holds neither quote, so the concatenation yields
        // 'null'.
        final char quote = StringUtils.contains(value, '\'') ? '"' : '\'';
        return quote + value + quote;
    }

    /**
     * Run the {@link CheckEventsCommand}
     *
     * @param checkEventsCommand the check events command
     * @return the named status
     */
    private CommandResult<EventMonitorStatus> runCheckEventsCommand(CheckEventsCommand checkEventsCommand) {
        // result stays null until a source supplies a status; the null check near the end turns
        // every unfilled path into a status built from false.
        EventMonitorStatus result = null;
        // The stopwatch covers the whole lookup and is printed in the final log line.
        Stopwatch watch = Stopwatch.createStarted();
        // With a global context the status comes only from it and no MQL runs here; otherwise a
        // local runner queries the monitor directly.
        if (globalConnectionContext != null) {
            // get event monitor status from the global context if there is an associated one
            result = globalConnectionContext.
                    getEventMonitorStatus(checkEventsCommand.getEventMonitorName(), cvGraphManager.getTenant());
        } else {
            // run MQL commands
            // else use a command runner in local mode (request count cannot be used)
            try (
                    MQLCommandRunner mqlCommandRunner = connectionFactory
                            .getCommandRunner("CheckEventsCommand")
            ) {
                // fetch the event count of the event monitor
                List<String> mqlArguments = Lists.newArrayList(checkEventsCommand.getEventMonitorName(), "count");
                // Asks for the monitor's count in Tcl dump form; the first parsed node's first
                // child holds the count text, so a child with data 42 gives a status of 42 events,
                // while an empty or absent value leaves result null. Any failure, including a
                // count that is not a number, is logged and not thrown.
                try (Reader in = mqlCommandRunner
                        .run(new RunMQLCommand("list eventmonitor $1 select $2 dump tcl", mqlArguments))
                ) {
                    StreamTclTreeParser parser = new StreamTclTreeParser(in);
                    if (parser.hasNext()) {
                        TclNode mqlNode = parser.next();
                        TclNode countNode = mqlNode.getChildren().get(0);
                        String countValue = countNode.getData();
                        if (!Strings.isNullOrEmpty(countValue)) {
                            result = new EventMonitorStatus(Long.parseLong(countValue));
                        }
                    }
                } catch (Exception ex) {
                    logger.errorTenant(cvGraphManager.getTenant(), "failed to fetch eventmonitor {} count", ex, checkEventsCommand.getEventMonitorName());
                }

                // When no count was found, the status instead records whether the server's event
                // monitor offers a filter selectable, asked on the same runner before it closes.
                if (result == null) {
                    try {
                        result = new EventMonitorStatus(doesSupportEventMonitorFilters(mqlCommandRunner));
                    } catch (Exception ex) {
                        logger.errorTenant(cvGraphManager.getTenant(), "failed to check the presence of eventmonitor filter", ex);
                    }
                }

            } catch (Exception ex) {
                // Failures to get or close the runner are logged too, and the method still returns
                // a status.
                logger.errorTenant(cvGraphManager.getTenant(),
                        "failed query about the eventmonitor '{}'",
                        ex,
                        checkEventsCommand.getEventMonitorName());
            }
        }

        if (result == null) {
            // in case of error
            result = new EventMonitorStatus(false);
        }

        // The event count is logged whichever source or fallback produced the status.
        logger.infoTenant(cvGraphManager.getTenant(),
                "eventmonitor '{}' contains {} events (done in {})",
                checkEventsCommand.getEventMonitorName(),
                result.getEventCount(),
                watch);
        return CommandResults.single(result);
    }

    /**
     * Run the {@link GetEventsGlobalStatusCommand}
     *
     * @param command the events command
     * @return the named status
     */
    private CommandResult<EventsGlobalStatus> runGetEventMonitorGlobalStatusCommand(
            GetEventsGlobalStatusCommand command) {

        EventsGlobalStatus result = null;
        Stopwatch watch = Stopwatch.createStarted();
        // Only the global context can supply a global status; without one, or when it returns
        // null, an empty EventsGlobalStatus is returned.
        if (globalConnectionContext != null) {
            result = globalConnectionContext.getEventMonitorGlobalStatus(command.getEventMonitorName());
        }

        if (result == null) {
            result = new EventsGlobalStatus();
        }

        // Logged under the fixed tenant label 'global', since the status spans tenants rather than
        // this client's tenant.
        logger.infoTenant("global",
                "eventmonitor '{}' contains {} events for {} tenants (done in {})",
                command.getEventMonitorName(),
                result.getNbEvents(),
                result.getNbTenants(),
                watch);
        return CommandResults.single(result);

    }

    /**
     * Get the result as a string
     *
     * @param jpoCommand the jpo command to get output from
     * @param resultFile output file of the jpoCommand
     * @return the string
     */
    private String getResultAsString(Process jpoCommand, File resultFile) throws Exception {
        // Write the result of the command line in a string
        StringBuilder sb = new StringBuilder();
        // Standard output is read to its end before the error stream, and each part is followed by
        // a newline; with the error stream merged by the caller the second part is empty, so the
        // text ends with two newlines.
        sb.append(IOUtils.toString(jpoCommand.getInputStream(), Charset.defaultCharset())).append('\n');
        sb.append(IOUtils.toString(jpoCommand.getErrorStream(), Charset.defaultCharset())).append('\n');

        // Read the output file if not null
        if (resultFile != null && resultFile.exists()) {
            try (FileReader jpoCommandOutput = new FileReader(resultFile)) {
                LineReader lrFileReader = new LineReader(jpoCommandOutput);

                String line = lrFileReader.readLine();
                while (line != null) {
                    sb.append(line).append('\n');
                    line = lrFileReader.readLine();
                }
            }

            FileUtils.deleteQuietly(resultFile);
        }

        return sb.toString();
    }

    /**
     * Does a given event monitor filters
     *
     * @param mqlCommandRunner MQL command runner
     * @return true iff filters are supported
     * @throws Exception in case of error
     */
    public static boolean doesSupportEventMonitorFilters(MQLCommandRunner mqlCommandRunner) throws Exception {
        // Lists the event monitor selectables and scans them line by line: a line equal to filter
        // after trimming returns true at once, and the try block still closes the reader on that
        // early return; reaching the end returns false. The runner is not closed here, since the
        // caller owns it.
        try (Reader mqlReader = mqlCommandRunner
                .run(new RunMQLCommand("print eventmonitor selectable", Collections.emptyList()))
        ) {
            LineReader eventMonitorReader = new LineReader(mqlReader);
            String line = eventMonitorReader.readLine();
            while (line != null) {
                if ("filter".equals(line.trim())) {
                    return true;
                }
                line = eventMonitorReader.readLine();
            }
        }
        return false;
    }

    /**
     * Create an event monitor
     *
     * @param cmd the event monitor script
     * @return the event monitor status
     * @throws Exception any kind of exception
     */
    private EventMonitorManagementStatus createEventMonitor(ManageEventMonitorCommand cmd)
            throws Exception {
        // create or complete an event monitor
        Preconditions.checkArgument(!Strings.isNullOrEmpty(cmd.getEventMonitorName()),
                "Event monitor cannot be created with an empty name");

        // A null or empty name fails the precondition with IllegalArgumentException before the
        // version check, and an unsupported version returns NOT_SUPPORTED without touching the
        // server.
        if (!EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.EVENT_MONITOR)) {
            return EventMonitorManagementStatus.NOT_SUPPORTED;
        } else {
            // One runner serves every query, the final add or modify and its commit, and the try
            // block closes it on every return and exception.
            try (
                    MQLCommandRunner mqlCommandRunner = connectionFactory
                            .getCommandRunner("CreateEventMonitor[" + cmd.getName() + "]")
            ) {
                // check if eventmonitor selectable exists
                boolean eventmonitorSupportsFilters = doesSupportEventMonitorFilters(mqlCommandRunner);

                //Event names for an event monitor
                Set<String> eventNames = Sets.newTreeSet();
                // The 'check eventmonitor' output is reduced to trimmed, non-empty lines
                // mentioning businessobject or relationship; each line is taken as a whole event
                // clause and later pasted into MQL text as it stands. The TreeSet sorts them and
                // drops duplicates.
                try (Reader mqlReader = mqlCommandRunner.run(new RunMQLCommand("check eventmonitor", Collections
                        .emptyList()))) {
                    LineReader eventMonitorReader = new LineReader(mqlReader);
                    String line = eventMonitorReader.readLine();
                    while (line != null) {
                        String trimmed = line.trim();
                        if (!Strings.isNullOrEmpty(trimmed) && (
                                trimmed.contains("businessobject")
                                        || trimmed.contains("relationship"))
                                ) {
                            eventNames.add(trimmed);
                        }

                        line = eventMonitorReader.readLine();
                    }
                }

                // check if an event monitor exists
                boolean eventMonitorExists = false;
                // Reads the named monitor's name and events: a parsed node means the monitor
                // exists, and its second child holds the events, each stored with an 'event '
                // prefix so it compares with the check lines; child data X becomes 'event X'.
                Set<String> existingEventNames = Sets.newTreeSet();
                try (
                        Reader mqlReader = mqlCommandRunner
                                .run(new RunMQLCommand("list eventmonitor $1 select name event dump tcl", Lists.newArrayList(cmd.getEventMonitorName())))
                ) {
                    SimpleTclTreeParser parser = new SimpleTclTreeParser(IOUtils.toString(mqlReader));
                    if (parser.hasNext()) {
                        eventMonitorExists = true;
                        TclNode eventMonitorNode = parser.next();
                        TclNode eventsListNode = eventMonitorNode.getChildren().get(1);
                        for (TclNode orderedEventNode : eventsListNode.getChildren()) {
                            if (!Strings.isNullOrEmpty(orderedEventNode.getData())) {
                                existingEventNames.add("event " + orderedEventNode.getData());
                            }
                        }
                    }
                }

                Set<String> existingFilteredTypes = Sets.newTreeSet();
                Set<String> existingFilteredRelationships = Sets.newTreeSet();

                // Existing filters are read only when the monitor exists and the server offers the
                // filter selectable. An entry starting with 'businesstype include' or
                // 'relationshiptype include' keeps the trimmed rest as a name, so 'businesstype
                // include Part' adds Part to the types set; empty and other entries are skipped.
                if (eventMonitorExists & eventmonitorSupportsFilters) {
                    // Get the filters values
                    try (
                            Reader mqlReader = mqlCommandRunner
                                    .run(new RunMQLCommand("list eventmonitor $1 select filter dump tcl", Lists.newArrayList(cmd.getEventMonitorName())))
                    ) {
                        SimpleTclTreeParser parser = new SimpleTclTreeParser(IOUtils.toString(mqlReader));
                        if (parser.hasNext()) {
                            TclNode eventMonitorNode = parser.next();
                            if (eventMonitorNode != null) {
                                TclNode eventFilterNode = eventMonitorNode.getChildren().get(0);
                                for (TclNode filterListNode : eventFilterNode.getChildren()) {
                                    if (Strings.isNullOrEmpty(filterListNode.getData())) {
                                        continue;
                                    }
                                    if (filterListNode.getData()
                                            .startsWith("businesstype include")) {
                                        existingFilteredTypes
                                                .add(filterListNode.getData()
                                                        .substring("businesstype include".length()).trim()
                                                );
                                    }
                                    if (filterListNode.getData()
                                            .startsWith("relationshiptype include")) {
                                        existingFilteredRelationships.add(
                                                filterListNode.getData()
                                                        .substring("relationshiptype include".length()).trim()
                                        );
                                    }
                                }
                            }
                        }
                    }
                }

                // Existing monitor: diff holds the required event lines it lacks. Type and
                // relationship differences count only when filters are supported, not turned off
                // by the command, and the command lists names; otherwise they stay empty and
                // cannot cause a modify.
                if (eventMonitorExists) {
                    //Event monitor already exists
                    //Check if it contains all required events
                    Sets.SetView<String> diff = Sets.difference(eventNames, existingEventNames);

                    final Set<String> typeDiff;
                    if (eventmonitorSupportsFilters && !cmd.doNotUseFilters() && CollectionUtils.isNotEmpty(cmd.getTypeNames())) {
                        typeDiff = Sets.difference(cmd.getTypeNames(), existingFilteredTypes);
                    } else {
                        typeDiff = Collections.emptySet();
                    }

                    final Set<String> relationshipDiff;
                    if (eventmonitorSupportsFilters && !cmd.doNotUseFilters() && CollectionUtils.isNotEmpty(cmd.getRelationshipNames())) {
                        relationshipDiff = Sets.difference(cmd.getRelationshipNames(), existingFilteredRelationships);
                    } else {
                        relationshipDiff = Collections.emptySet();
                    }

                    // With nothing missing in all three sets the monitor is left untouched;
                    // nothing is removed on this path, so events or filters already on the monitor
                    // stay.
                    if (diff.isEmpty()
                            & typeDiff.isEmpty()
                            & relationshipDiff.isEmpty()) {
                        //All is already configured.. nothing to do
                        return EventMonitorManagementStatus.ALREADY_EXIST;
                    } else {
                        try {
                            // The statement grows in step with args: the monitor name is $1, event
                            // clauses go in as literal text, and each missing type or relationship
                            // is added to args first so its placeholder equals args.size(). With
                            // diff {E} and typeDiff {Part} the text is 'modify eventmonitor $1 add
                            // E add filter businesstype include $2' with args [name, Part].
                            List<String> args = Lists.newArrayList();
                            args.add(cmd.getEventMonitorName());
                            // modify the event monitor to add the events and missing filters
                            StringBuilder mqlCommand = new StringBuilder()
                                    .append("modify eventmonitor $" + (args.size()));

                            diff.forEach(eventName -> mqlCommand.append(" add ").append(eventName));

                            typeDiff.forEach(
                                    typeName -> {
                                        args.add(typeName);
                                        mqlCommand.append(" add filter businesstype include $").append(args.size());
                                    }
                            );
                            relationshipDiff.forEach(
                                    relationshipName -> {
                                        args.add(relationshipName);
                                        mqlCommand.append(" add filter relationshiptype include $").append(args.size());
                                    }
                            );

                            // The output of the modify is not read; the commit makes the change
                            // stick, and a failure of either step is logged and reported as
                            // FAILURE instead of thrown.
                            mqlCommandRunner.run(new RunMQLCommand(mqlCommand.toString(), args));
                            mqlCommandRunner.commit();

                            return EventMonitorManagementStatus.MODIFIED;
                        } catch (Exception ex) {
                            logger.errorTenant(cvGraphManager.getTenant(), "An error has occured while adding events to event monitor '{}'",
                                    ex, cmd.getEventMonitorName());
                            // modification failed
                            return EventMonitorManagementStatus.FAILURE;
                        }
                    }
                } else {
                    // New monitor: the add statement holds every event line joined by spaces, then
                    // a filter for each listed type and relationship unless the command turns
                    // filters off. For events A and B and type Part the text is 'add eventmonitor
                    // $1 A B  filter businesstype include $2' with args [name, Part].
                    List<String> args = Lists.newArrayList();
                    args.add(cmd.getEventMonitorName());
                    try {
                        // Create a full monitor
                        StringBuilder mqlCommandBuilder = new StringBuilder()
                                .append("add eventmonitor $" + args.size() + " ");
                        Joiner.on(' ').appendTo(mqlCommandBuilder, eventNames).append(' ');


                        // add filters, unless the monitor is asked without them
                        (cmd.doNotUseFilters() ? Collections.<String>emptySet() : cmd.getTypeNames()).forEach(
                                typeName -> {
                                    args.add(typeName);
                                    mqlCommandBuilder.append(" filter businesstype include $").append(args.size());
                                }
                        );
                        (cmd.doNotUseFilters() ? Collections.<String>emptySet() : cmd.getRelationshipNames()).forEach(
                                relationshipName -> {
                                    args.add(relationshipName);
                                    mqlCommandBuilder.append(" filter relationshiptype include $").append(args.size());
                                }
                        );

                        // Run and commit share one try, so a failure in either is logged and
                        // returns FAILURE, and the runner is still closed by the outer block.
                        mqlCommandRunner.run(new RunMQLCommand(mqlCommandBuilder.toString(), args));
                        mqlCommandRunner.commit();

                        return EventMonitorManagementStatus.CREATED;
                    } catch (Exception ex) {
                        logger.errorTenant(cvGraphManager.getTenant(), "An error has occured while creating event monitor '{}'",
                                ex, cmd.getEventMonitorName());
                        return EventMonitorManagementStatus.FAILURE;
                    }
                }
            }
        }
    }

    /**
     * Delete an event monitor
     *
     * @param eventMonitorName name of the event monitor to delete
     * @return the event monitor status
     * @throws Exception any kind of exception
     */
    private EventMonitorManagementStatus deleteEventMonitor(String eventMonitorName)
            throws Exception {
        // delete the event monitor
        Preconditions.checkArgument(!StringUtils.isEmpty(eventMonitorName),
                "Event monitor cannot be deleted with an empty name");

        // A null or empty name fails the precondition first; an unsupported version then returns
        // NOT_SUPPORTED.
        if (!EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.EVENT_MONITOR)) {
            return EventMonitorManagementStatus.NOT_SUPPORTED;
        } else {
            try (
                    MQLCommandRunner mqlCommandRunner = connectionFactory
                            .getCommandRunner("DeleteEventMonitor[" + eventMonitorName + "]")
            ) {
                // Existence is checked with a Tcl dump of the name: no parsed node means a warning
                // and DOES_NOT_EXIST, and the early return still closes reader and runner. Errors
                // in this check are not caught and propagate to run.
                try (
                        Reader reader = mqlCommandRunner.run(
                                new RunMQLCommand("list eventmonitor $1 select name dump tcl;",
                                        Lists.newArrayList(eventMonitorName))
                        )
                ) {
                    SimpleTclTreeParser parser = new SimpleTclTreeParser(IOUtils.toString(reader));
                    if (!parser.hasNext()) {
                        logger.warnTenant(cvGraphManager.getTenant(), "No event monitors in your system with name '{}'", eventMonitorName);
                        return EventMonitorManagementStatus.DOES_NOT_EXIST;
                    }
                }
                // else delete the event monitor
                try {
                    // Only the delete and its commit are guarded, and their failures are logged
                    // and turned into FAILURE.
                    mqlCommandRunner.run(
                            new RunMQLCommand("delete eventmonitor $1;", Lists.newArrayList(eventMonitorName))
                    );
                    mqlCommandRunner.commit();

                    return EventMonitorManagementStatus.DELETED;
                } catch (Exception ex) {
                    logger.errorTenant(cvGraphManager.getTenant(), "An error has occured while deleting event monitor '{}'",
                            ex, eventMonitorName);
                    return EventMonitorManagementStatus.FAILURE;
                }
            }
        }
    }

    /**
     * Clear an event monitor
     *
     * @param eventMonitorName name of the event monitor to clear
     * @return the event monitor status
     * @throws Exception any kind of exception
     */
    private EventMonitorManagementStatus clearEventMonitor(String eventMonitorName)
            throws Exception {
        // clear the event monitor
        Preconditions.checkArgument(!StringUtils.isEmpty(eventMonitorName),
                "Event monitor cannot be cleared with an empty name");

        if (!EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.EVENT_MONITOR)) {
            return EventMonitorManagementStatus.NOT_SUPPORTED;
        } else {
            // Follows the delete flow step for step with 'clear eventmonitor' as the statement:
            // DOES_NOT_EXIST when the lookup yields no node, CLEARED after a committed clear, and
            // FAILURE when clearing or committing throws.
            try (
                    MQLCommandRunner mqlCommandRunner = connectionFactory
                            .getCommandRunner("ClearEventMonitor[" + eventMonitorName + "]")
            ) {
                try (
                        Reader reader = mqlCommandRunner.run(
                                new RunMQLCommand("list eventmonitor $1 select name dump tcl;",
                                        Lists.newArrayList(eventMonitorName))
                        )
                ) {
                    SimpleTclTreeParser parser = new SimpleTclTreeParser(IOUtils.toString(reader));
                    if (!parser.hasNext()) {
                        logger.warnTenant(cvGraphManager.getTenant(), "No event monitors in your system with name '{}'", eventMonitorName);
                        return EventMonitorManagementStatus.DOES_NOT_EXIST;
                    }
                }
                // else clear the event monitor
                try {
                    mqlCommandRunner.run(
                            new RunMQLCommand("clear eventmonitor $1;", Lists.newArrayList(eventMonitorName))
                    );
                    mqlCommandRunner.commit();

                    return EventMonitorManagementStatus.CLEARED;
                } catch (Exception ex) {
                    logger.errorTenant(cvGraphManager.getTenant(), "An error has occured while clearing event monitor '{}'",
                            ex, eventMonitorName);
                    return EventMonitorManagementStatus.FAILURE;
                }
            }
        }
    }

    /**
     * Get the feature supported on this client
     *
     * @return supported features
     */
    @Override
    public EnumSet<EnoviaFeatures> getSuppportedFeatures() {
        // Computed from the server version on each call rather than stored.
        return EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportedFeature(EnoviaFeatures feature) {
        return EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(feature);
    }

    /**
     * Abstract addendum of {@link Client#run(Command)} implemented by sub-classes
     *
     * @throws Exception in case of error
     */
    protected abstract <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> CommandResult<R> runSpecific(DataModel dataModel, C command, String tenant)
            throws Exception;

    /**
     * Get an MQL Command Runner (command which do not requires query limits)
     *
     * @param commandName name of the command
     * @return an instance of MQLCommandRunner
     */
    protected abstract
    MQLCommandRunner getMQLCommandRunner(String commandName) throws Exception;


    /**
     * Wrap a value into a single command result
     */
    private <R> CommandResult<R> getCommandResult(R value) {
        return CommandResults.single(value);
    }

    /**
     * Get the cached data model, computing it if missing or older than the start time
     */
    private synchronized DataModelCache getDataModelCache(long startTime) throws Exception {
        // Rebuilds when nothing is cached, or when a non-zero startTime is newer than the cached
        // one. With a cached start time of 1000, a request with 2000 rebuilds, while 500 or 0
        // reuses. synchronized keeps two threads from building at once, and the volatile field
        // lets unlocked readers see the new instance.
        if (dataModel == null || (startTime != 0 && dataModel.startTime() < startTime)) {
            // The cache TTL is configured through the keys 'admin.types.cache.ttl' and its time
            // unit, with defaults of 3 and MINUTES, and the new cache keeps the requested start
            // time for later comparisons.
            EnvironmentBasedCacheTTLConfig cacheConfig =
                    new EnvironmentBasedCacheTTLConfig("admin.types.cache.ttl", "admin.types.cache.ttl.timeunit", 3, TimeUnit.MINUTES);

            dataModel = new DataModelCache(connectionFactory, cvGraphManager.getTenant(), enoviaServerVersion, cacheConfig, startTime);
        }
        return dataModel;
    }

    /**
     * Destroy the connection pool
     */
    protected void destroyConnectionPool()
            throws Exception {
        connectionFactory.destroy();
    }

    /**
     * Get the total number of API calls (one query can raise several API calls)
     *
     * @return the total
     */
    protected int getTotalApiCallsInternal() {
        // Grows by one per run, one more for the data model, event monitor and events branches,
        // and one for each item pulled from a runSpecific result.
        return apiCallsCounts.get();
    }

    /**
     * Get the total number of queries
     *
     * @return the total
     */
    protected int getTotalQueryCountInternal() {
        return queryCounts.get();
    }

    /**
     * Get the last active time
     *
     * @return the last date time the client was active, updated on calls to {@link #run(Command)}
     */
    protected DateTimeWrapper getLastActiveDateTimeInternal() {
        // Kept as milliseconds in an AtomicLong and turned back into a DateTimeWrapper on each
        // call.
        return DateTimeWrapper.newDateTime(lastActiveDateTime.get(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Get commands to be handle to the command runner by this client
     *
     * @return the available commands
     */
    protected Iterable<Class<?>> getAvailableCommandClasses() {
        return AVAILABLE_COMMAND_CLASSES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterable<ConnectivityStatus> getConnectivityStatus() throws Exception {
        // Three outcomes give an ERROR status: no runner, with the stack trace; a failed 'list
        // type;', with its stack trace; and empty output, saying no types were found. A non-empty
        // type list returns an empty status list.
        ImmutableList.Builder<ConnectivityStatus> result = ImmutableList.builder();
        final MQLCommandRunner mqlCommandRunner;
        try {
            mqlCommandRunner = connectionFactory.getCommandRunner("ConnectivityStatus");
        } catch (Throwable t) {
            result.add(new ConnectivityStatus() {
                @Override
                public Level getLevel() {
                    return Level.ERROR;
                }

                @Override
                public String getMessage() {
                    return "Failed to get connection from ENOVIA : " + Throwables.getStackTraceAsString(t);
                }
            });
            return result.build();
        }

        final String types;
        try {
            try (
                    Reader reader = mqlCommandRunner.run(
                            new RunMQLCommand(
                                    "list type;",
                                    Collections.emptyList()
                            )
                    )
            ) {
                types = IOUtils.toString(reader);
            }
        } catch (Throwable t) {
            // On failure the runner is closed here with errors ignored, and the finally closes it
            // again before the early return.
            try {
                mqlCommandRunner.close();
            } catch (Throwable t2) {

            }
            result.add(new ConnectivityStatus() {
                @Override
                public Level getLevel() {
                    return Level.ERROR;
                }

                @Override
                public String getMessage() {
                    return "Failed to run MQL command 'list type;' : " + Throwables.getStackTraceAsString(t);

                }
            });
            return result.build();
        } finally {
            // The finally also closes the runner on the success path, so the check below works on
            // a string already read in full.
            mqlCommandRunner.close();
        }

        // StringUtils.isEmpty treats null and the empty string alike, while output of only
        // whitespace counts as non-empty.
        if (StringUtils.isEmpty(types)) {
            result.add(new ConnectivityStatus() {
                @Override
                public Level getLevel() {
                    return Level.ERROR;
                }

                @Override
                public String getMessage() {
                    return "No types found with query 'list type;'";

                }
            });
        }
        return result.build();
    }
}
