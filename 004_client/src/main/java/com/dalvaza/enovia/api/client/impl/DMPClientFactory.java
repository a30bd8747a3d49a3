/*
 * Creates and caches one client per distinct set of connection parameters, backed by a
 * configuration loaded from an XML file in the connectors config directory. getClient builds a key
 * from the parameters and returns the cached client if one exists. Otherwise, under a shared lock,
 * it creates a connection factory, checks the server version and builds a client that shares the
 * factory's thread pool and a lazily built global connection context. A scheduled task rewrites a
 * JSON status summary of all cached clients every minute. destroy releases the client pools, the
 * global context and both executors, and is meant to be the last call on a factory.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.Authenticator;
import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientConfig;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.enovia.api.client.HttpClientConfig;
import com.dalvaza.enovia.api.client.RichAuthenticationResult;
import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CommandResults;
import com.dalvaza.enovia.api.client.command.impl.FetchObjectsCommand;
import com.dalvaza.enovia.api.client.command.impl.GetBinaryStreamCommand;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.command.impl.GetDeletedObjectsSinceCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPathCommand;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommand;
import com.dalvaza.enovia.api.client.command.impl.GetSecurityStatusCommand;
import com.dalvaza.enovia.api.client.config.impl.DmpClientFactoryConfig;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DeletedObjects;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.container.helper.ClientSecurityTokenHelper;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.helper.UserSecurityHolder;
import com.dalvaza.enovia.api.container.impl.AbstractBinaryResult;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.DeletedObjectsImpl;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.error.EnoviaErrorCodes;
import com.dalvaza.enovia.api.error.EnoviaException;
import com.dalvaza.enovia.api.rest.common.container.impl.ClientStatusImpl;
import com.dalvaza.enovia.api.rest.common.container.impl.RichAuthenticationResultImpl;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.concurrent.NamedThreadFactory;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.io.CountingOutputStream;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Instances keep their own client map, thread pool and monitor, but all instances serialize client
 * creation and configuration reloads through the one static lock.
 */
public class DMPClientFactory extends ClientFactory {

	/**
	 * Static, so it guards both the shared configuration fields below and the client-creation
	 * section of getClient across every factory instance.
	 */
	private static final Object CLIENT_LOCK = new Object();
	/**
	 * Cached configuration returned by getDmpClientFactoryConfig; it stays null until the first
	 * call.
	 */
	private static DmpClientFactoryConfig dmpClientConfig = null;
	/**
	 * A null value here is one of the conditions that makes getDmpClientFactoryConfig reload.
	 */
	private static File dmpClientConfigFile = null;
	/**
	 * Compared with the file's current lastModified so that an edited file is picked up on the
	 * next call.
	 */
	private static long dmpClientConfigLastModified = 0L;
	/**
	 * Being static, it gives every factory instance in the same class loader the same salt, so
	 * equal credentials produce equal keys across instances within one process.
	 */
	private static final String CLIENT_KEY_SALT = UUID.randomUUID().toString();

	/**
	 * Fallback page sizes used when the enovia.query.bus_page_size, rels_page_size or
	 * paths_page_size environment properties are absent.
	 */
	public static final int ENOVIA_BUS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE = 100;
	public static final int ENOVIA_RELS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE = 200;
	public static final int ENOVIA_PATHS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE = 1000;

	private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(DMPClientFactory.class);

	/**
	 * Fixed-size pool sized by the configuration's metadata pool size; the same pool is handed to
	 * every client this factory creates.
	 */
	private final ExecutorService threadPool;
	/**
	 * Runs InstancesMonitoring until destroy calls shutdownNow.
	 */
	private final ScheduledExecutorService monitoringScheduledExecutor;
	/**
	 * Set at the end of destroy so that later destroy calls return after logging.
	 */
	private final AtomicBoolean DESTROYED = new AtomicBoolean(false);
	/**
	 * Passed only to connection factories built without a CAS context.
	 */
	private final String ssoLogin;
	private final String ssoPassword;
	/**
	 * Snapshot taken at construction; later reloads of the static configuration do not change this
	 * instance's copy.
	 */
	private final DmpClientFactoryConfig dmpClientFactoryConfig;
	/**
	 * Clients per credentials key (concurrent map : safe for unlocked reads and iteration)
	 */
	private final Map<String, Client> clientsPerCredentials;

	/**
	 * Built lazily by the first getClient call, under the lock, from that caller's login and
	 * password, then shared by every later client and released in destroy.
	 */
	private GlobalEnoviaConnectionContext globalContext;

	/**
	 * Each getDmpClientFactoryConfig call may re-read the file, so the login and the password can
	 * come from two separate reads if the file changes between them.
	 */
	public DMPClientFactory() {
		this(getDmpClientFactoryConfig().getSsoUserAccountLogin(), getDmpClientFactoryConfig().getSsoUserAccountPassword());
	}

	/**
	 * The monitoring task is scheduled immediately, so every constructed factory keeps a scheduler
	 * running until destroy is called.
	 */
	public DMPClientFactory(String ssoLogin, String ssoPassword) {
		super();
		this.globalContext = null;
		this.clientsPerCredentials = Maps.newConcurrentMap();
		this.dmpClientFactoryConfig = getDmpClientFactoryConfig();
		this.ssoLogin = ssoLogin;
		this.ssoPassword = ssoPassword;
		this.threadPool = Executors.newFixedThreadPool(dmpClientFactoryConfig.getMetaDataPoolSize(),
				new NamedThreadFactory("DMPClientFactory", true));
		this.monitoringScheduledExecutor = Executors
				.newSingleThreadScheduledExecutor(new NamedThreadFactory("DMPClientFactory-Monitor", false));
		// Zero initial delay means the first status file is written at once, with an empty
		// clientStatuses array while no client exists yet.
		monitoringScheduledExecutor.scheduleAtFixedRate(new InstancesMonitoring(clientsPerCredentials), 0, 60,
				TimeUnit.SECONDS);
	}

	/**
	 * Reloads when the file is missing or empty, when no file has been recorded yet, or when the
	 * file's lastModified is newer than the recorded value. Otherwise it returns the cached
	 * instance. A missing or unparsable file is replaced on disk by a default configuration, and
	 * that default is used even when writing it fails.
	 */
	public static final DmpClientFactoryConfig getDmpClientFactoryConfig() {
		final File configFile = new File(ConnectorsEnvironment.getInstance().getConfigDir(),
				"DmpClientFactoryConfig.xml");
		synchronized (CLIENT_LOCK) {
			boolean reload = false;
			try {
				if (!configFile.isFile() || configFile.length() == 0) {
					reload = true;
				} else {
					if (dmpClientConfigFile == null) {
						reload = true;
					} else {
						if (configFile.lastModified() > dmpClientConfigLastModified) {
							reload = true;
						}
					}
				}
			} catch (Exception e) {
				logger.error(
						new StringBuilder("Unable to query config file '").append(configFile.getPath()).append(
								"'. Will create one using the default configuration").toString(),
						e);
				reload = true;
			}
			if (reload) {
				// Singleton config initialization
				if (!configFile.isFile() || configFile.length() == 0) {
					final DmpClientFactoryConfig newConfig = new DmpClientFactoryConfig();
					try {
						newConfig.writeConfigFile(configFile);
					} catch (Exception e) {
						logger.error(new StringBuilder("Unable to create config file '").append(configFile.getPath())
								.append("'. Use the default configuration").toString(), e);
					}
					dmpClientConfig = newConfig;
					dmpClientConfigFile = configFile;
					dmpClientConfigLastModified = configFile.lastModified();
				} else {
					try {
						dmpClientConfig = JAXBUtils.unmarshal(DmpClientFactoryConfig.class, configFile);
					} catch (Exception e) {
						logger.error(new StringBuilder("Unable to load config file '").append(configFile.getPath())
								.append("'. Will replace it by default configuration").toString(), e);
						final DmpClientFactoryConfig newConfig = new DmpClientFactoryConfig();
						try {
							newConfig.writeConfigFile(configFile);
						} catch (Exception e1) {
							logger.error(new StringBuilder("Unable to re-create config file '")
									.append(configFile.getPath()).append("'. Use the default configuration").toString(),
									e1);
						}
						dmpClientConfig = newConfig;
						dmpClientConfigFile = configFile;
						dmpClientConfigLastModified = configFile.lastModified();
					}
				}
			}
			return dmpClientConfig;
		}
	}

	private final String getClientConfigKey(String connectorName, Iterable<String> urls, String login, String role,
			String password, String vault, String tenant, boolean readOnly) {
		final StringBuilder sb = new StringBuilder();
		sb.append("url=");
		// A null urls value and an empty one both map to the same local key.
		if (urls == null || Iterables.isEmpty(urls)) {
			// JNI local connection
			sb.append("jni://local");
		} else {
			sb.append(Joiner.on("&url=").join(urls));
		}
		sb.append("&login=").append(login);
		// The role segment is left out entirely when it is empty, so null and empty roles share a
		// key.
		if (StringUtils.isNotEmpty(role)) {
			sb.append("&role=").append(role);
		}
		sb.append("&password=");
		// hide passwords in logs
		if (StringUtils.isNotEmpty(password)) {
			// The password is stored as a 128-character SHA-512 hex digest of a per-process random
			// salt and the password, so the key can be logged and a changed password yields a
			// different client.
			sb.append(DigestUtils.sha512Hex(CLIENT_KEY_SALT + password));
		} else {
			sb.append("<NO_PASSWORD>");
		}
		sb.append("&vault=");
		if (StringUtils.isNotEmpty(vault)) {
			sb.append(vault);
		} else {
			sb.append("<USER_DEFAULT>");
		}
		sb.append("&tenant=");
		if (StringUtils.isNotEmpty(tenant)) {
			sb.append(tenant);
		} else {
			sb.append("<USER_DEFAULT>");
		}
		sb.append("&connectorName=").append(connectorName);
		sb.append("&readOnly=").append(readOnly);
		return sb.toString();
	}

	/**
	 * With a CAS context the user comes straight from it. Otherwise a pooled connection is
	 * borrowed only to read its user and is returned in finally, even when getUser throws.
	 */
	private String getConnectedUserLogin(Context context, AbstractEnoviaConnectionFactory connectionFactory) {
		if (context != null) {
			return context.getUser();
		}
		SafeContext connection = null;
		try {
			connection = connectionFactory.getEnoviaConnection("GetConnectedUserLogin");
		} catch (Exception e) {
			// Inside getClient this exception reaches the catch around the client constructor,
			// which destroys the new connection factory before rethrowing.
			throw new IllegalStateException(
					"Failed to get an ENOVIA connection (check credentials or configuration - env vars)", e);
		}
		try {
			return connection.getUser();
		} finally {
			connectionFactory.returnConnection(connection);
		}
	}

	/**
	 * Lazy binary result: nothing is fetched when it is built, and the download happens only when
	 * writeTo is called. Each attempt asks the connection factory for a fresh FCS helper.
	 */
	private static final class DmpBinaryContainer extends AbstractBinaryResult {
		private final AbstractEnoviaConnectionFactory fileConnectionFactory;

		/**
		 * Step of the checkout that was last attempted
		 */
		private enum CheckoutStage {
			TICKET,
			FILE
		}

		public DmpBinaryContainer(FileContainer container, AbstractEnoviaConnectionFactory fileConnectionFactory) {
			super(container);
			this.fileConnectionFactory = fileConnectionFactory;
		}

		/**
		 * Makes at most two attempts, each one getting a checkout ticket and then streaming the
		 * file into outputStream. It returns on the first successful checkout. After two failures
		 * it throws an exception whose message depends on the last stage reached and whose cause
		 * is the last error, if any.
		 */
		public void writeTo(OutputStream outputStream) throws Exception {
			CheckoutStage stage = null;
			Exception lastError = null;
			for (int attempt = 0; attempt < 2; attempt++) {
				final FCSHelper fcsHelper = fileConnectionFactory.getFCSHelper(getClass().getSimpleName());
				final FileContainer ticketContainer;
				try {
					stage = CheckoutStage.TICKET;
					// Reset at the start of each attempt, so only the second attempt decides
					// whether a cause is attached. Example: attempt 0 throws while building the
					// ticket and attempt 1 gets an empty ticket; stage is TICKET with no error,
					// giving "Failed to obtain a checkout ticket for ... despite 2 retries".
					lastError = null;
					ticketContainer = fcsHelper.buildTicket(fileContainer);
				} catch (Exception e) {
					lastError = e;
					// Warns only when another attempt remains; on attempt 0 the counters print as
					// "1/2".
					if (attempt + 1 < 2) {
						logger.warn(
								"An error occured while obtaining a checkout ticket for the file '{}' on object '{}' with format '{}'. Will try it for the {}/{} time ",
								e, fileContainer.getName(), fileContainer.getObjectId(), fileContainer.getFormat(),
								Integer.toString(attempt + 1), Integer.toString(2));
					}
					continue;
				}
				// An empty export string skips the download and falls through to the warning
				// below, then to the next attempt.
				if (!Strings.isNullOrEmpty(ticketContainer.getTicketExportString())) {
					try {
						stage = CheckoutStage.FILE;
						// The wrapper only counts bytes for the verbose success log.
						final CountingOutputStream countingStream = new CountingOutputStream(outputStream);
						FCSHelper.checkoutTo(ticketContainer.getTicketExportString(),
								ticketContainer.getTicketActionURL(), ticketContainer.getName(), countingStream);
						if (logger.isVerboseEnabled()) {
							logger.verbose(
									"Successfully checked-out the file '{}' on object '{}' with format '{}', downloaded {}",
									fileContainer.getName(), fileContainer.getObjectId(), fileContainer.getFormat(),
									FileUtils.byteCountToDisplaySize(countingStream.getCount()));
						}
						return;
					} catch (Exception e) {
						lastError = e;
						// I/O failures are not retried
						if (Iterables.any(Throwables.getCausalChain(e), Predicates.instanceOf(IOException.class))) {
							break;
						}
						if (attempt + 1 < 2) {
							logger.warn(
									"An error occured while checking out the file '{}' on object '{}' with format '{}'. Will try it once more",
									e, fileContainer.getName(), fileContainer.getObjectId(),
									fileContainer.getFormat());
						}
						continue;
					}
				}
				logger.warn(
						"The returned checkout ticket is empty for the file '{}' on object '{}' with format '{}'. Will try it for the {}/{} time ",
						fileContainer.getName(), fileContainer.getObjectId(), fileContainer.getFormat(),
						Integer.toString(attempt + 1), Integer.toString(2));
			}
			final String fileDescription = " the file '" + fileContainer.getName() + "' on object '"
					+ fileContainer.getObjectId() + "' with format '" + fileContainer.getFormat()
					+ "' despite 2 retries";
			// stage is set on every path through the loop body, and the loop always runs at least
			// once, so only TICKET or FILE reaches this switch.
			switch (stage) {
			case TICKET:
				if (lastError == null) {
					throw new Exception("Failed to obtain a checkout ticket for" + fileDescription);
				}
				throw new Exception("Error occurred when trying to obtain a checkout ticket for" + fileDescription,
						lastError);
			case FILE:
				if (lastError == null) {
					throw new Exception("Failed to checkout" + fileDescription);
				}
				throw new Exception("An error occured while checking out" + fileDescription, lastError);
			default:
				return;
			}
		}
	}

	/**
	 * Tears down in a fixed order: each cached client's connection pool, then the shared global
	 * context, then the monitor and the worker pool. The client map itself is left populated.
	 */
	public void destroy() throws Exception {
		logger.info("Destroying DMP client factory");
		if (DESTROYED.get()) {
			logger.info("DMP client destroyed");
			return;
		}
		for (Client client : clientsPerCredentials.values()) {
			// Only clients that are AbstractClient instances have a pool to destroy here.
			if (client instanceof AbstractClient) {
				((AbstractClient) client).destroyConnectionPool();
			}
		}
		if (globalContext != null) {
			globalContext.destroy();
		}
		DESTROYED.set(true);
		monitoringScheduledExecutor.shutdownNow();
		// shutdown lets queued and running tasks finish; the loop polls every 500 ms with no
		// timeout, so destroy blocks for as long as any task is still running.
		threadPool.shutdown();
		while (!threadPool.isTerminated()) {
			logger.info("Waiting for DMP thread termination");
			TimeUnit.MILLISECONDS.sleep(500);
		}
		while (!threadPool.isShutdown()) {
			logger.info("Waiting for DMP thread termination");
			TimeUnit.MILLISECONDS.sleep(500);
		}
		logger.info("DMP client destroyed");
	}

	/**
	 * Client chosen by getClient for server versions equal to or after V6R2009. It routes each
	 * command type to a query builder, the object fetcher or a direct server call, and all of its
	 * work borrows connections from the connection factory it was given.
	 */
	private static final class EnoviaV6R2009OrHigherClient extends AbstractClient {
		private final DmpClientFactoryConfig dmpClientFactoryConfig;
		private final AbstractEnoviaConnectionFactory connectionFactory;
		private final EnoviaServerVersion version;
		private final String vault;
		private final String tenant;
		private final String connectedUserLogin;
		private final EnoviaV6R2009OrHigherObjectFetcher fetcher;
		private final AtomicBoolean isDestroyingCnxPool;

		protected EnoviaV6R2009OrHigherClient(DmpClientFactoryConfig dmpClientFactoryConfig, Context casContext,
				AbstractEnoviaConnectionFactory connectionFactory, GlobalEnoviaConnectionContext globalContext,
				ExecutorService executorService, CVGraphManager<?> graphManager, EnoviaServerVersion version,
				String connectorName, String connectedUserLogin, String vault, String tenant) {
			super(connectorName, connectedUserLogin, vault, tenant, connectionFactory, globalContext, version,
					graphManager, dmpClientFactoryConfig, executorService);
			this.dmpClientFactoryConfig = dmpClientFactoryConfig;
			this.connectionFactory = connectionFactory;
			this.version = version;
			// With a CAS context the tenant is taken from that context and the tenant argument is
			// ignored for this class's own logging and query building.
			if (casContext != null) {
				this.tenant = casContext.getTenant();
			} else {
				this.tenant = tenant;
			}
			this.vault = vault;
			this.connectedUserLogin = connectedUserLogin;
			// A fetcher failure becomes an IllegalStateException, which getClient catches in order
			// to destroy the connection factory.
			try {
				this.fetcher = new EnoviaV6R2009OrHigherObjectFetcher(connectionFactory, version, vault);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create fetcher", e);
			}
			// Set by destroyConnectionPool and checked before each deleted-objects server call.
			this.isDestroyingCnxPool = new AtomicBoolean(false);
		}

		/**
		 * The instanceof checks run in order and the first match wins. Any other command raises
		 * IllegalAccessError, which is an Error and so passes through callers that catch only
		 * Exception.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> CommandResult<R> runSpecific(
				DataModel dataModel, C command, String connectorName) throws Exception {
			if (command instanceof GetBusinessObjectCommand)
				return (CommandResult<R>) executeGetBusinessObjectCommand((GetBusinessObjectCommand) command);
			if (command instanceof GetRelationshipCommand)
				return (CommandResult<R>) executeGetRelationshipCommand((GetRelationshipCommand) command);
			if (command instanceof GetPathCommand)
				return (CommandResult<R>) executeGetPathCommand((GetPathCommand) command);
			if (command instanceof GetSecurityStatusCommand)
				return (CommandResult<R>) executeGetSecurityStatusCommand((GetSecurityStatusCommand) command);
			if (command instanceof GetBinaryStreamCommand)
				return (CommandResult<R>) checkoutAsStream((GetBinaryStreamCommand) command);
			if (command instanceof FetchObjectsCommand)
				return (CommandResult<R>) fetcher.fetch(dataModel, (FetchObjectsCommand) command);
			if (command instanceof GetDeletedObjectsSinceCommand)
				return (CommandResult<R>) runGetDeletedObjectsSince((GetDeletedObjectsSinceCommand) command);
			throw new IllegalAccessError("Command not supported : '" + command.getClass().getName() + "'");
		}

		private CommandResult<MatrixObjectSecurityStatus> executeGetSecurityStatusCommand(
				GetSecurityStatusCommand getSecurityStatusCommand) throws Exception {
			SafeContext connection = null;
			// The connection is returned in finally once getCommandResult has returned or thrown.
			connection = connectionFactory.getEnoviaConnection("GetSecurityStatusCommand");
			try {
				return new EnoviaV6R2012xOrHigherGetSecurityStatusesCommandResult(connection, this.version,
						getSecurityStatusCommand, service).getCommandResult();
			} finally {
				connectionFactory.returnConnection(connection);
			}
		}

		private CommandResult<BusinessObject> executeGetBusinessObjectCommand(
				GetBusinessObjectCommand getBusinessObjectCommand) throws Exception {
			// Read from the environment on every call, so a changed property applies to the next
			// query; the default is 100.
			final int enoviaPageSize = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
					"enovia.query.bus_page_size",
					ENOVIA_BUS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE);
			if (logger.isVerboseEnabled()) {
				logger.verboseTenant(tenant,
						"Executing a query on BusinessObject type '{}', with selects '{}', fileIndexationMode '{}', fileFilter '{}'",
						getBusinessObjectCommand.getQuery().getName(),
						Joiner.on("', '").join(Iterables.transform(getBusinessObjectCommand.getQuery().getSelectables(),
								Selectables.SELECTABLE_TO_STRING_BASIC)),
						getBusinessObjectCommand.getQuery().getFileIndexationMode(),
						getBusinessObjectCommand.getQuery().getFileFilter());
			}

			// No connection is borrowed here; the connection factory is passed on so that the
			// query iterator handles connections itself.
			return EnoviaV6R2012xOrHigherQueryIteratorCommandResult.build(dmpClientFactoryConfig, service,
					connectionFactory, getBusinessObjectCommand, version, vault, tenant, enoviaPageSize);
		}

		private CommandResult<Relationship> executeGetRelationshipCommand(
				GetRelationshipCommand getRelationshipCommand) throws Exception {
			// Same per-call lookup as for business objects, with a default of 200.
			final int enoviaPageSize = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
					"enovia.query.rels_page_size",
					ENOVIA_RELS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE);
			if (logger.isVerboseEnabled()) {
				logger.verboseTenant(tenant, "Executing a query on Relationship '{}', with selects '{}'",
						getRelationshipCommand.getQuery().getName(),
						Joiner.on("', '").join(Iterables.transform(getRelationshipCommand.getQuery().getSelectables(),
								Selectables.SELECTABLE_TO_STRING_BASIC)));
			}
			return EnoviaV6R2012xOrHigherQueryIteratorCommandResult.build(dmpClientFactoryConfig, service,
					connectionFactory, getRelationshipCommand, version, vault, tenant, enoviaPageSize);
		}

		private CommandResult<Path> executeGetPathCommand(GetPathCommand getPathCommand) throws Exception {
			// Default is 1000 when the property is absent.
			final int enoviaPageSize = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
					"enovia.query.paths_page_size",
					ENOVIA_PATHS_QUERY_ITERATOR_DEFAULT_PAGE_SIZE);
			// Unlike business-object and relationship queries, path queries are logged at info
			// level whether or not verbose logging is on.
			logger.infoTenant(tenant,
					"Executing a query on Path type '{}', whereClause '{}', enoviaPageSize={}", getPathCommand.getQuery().getRef().getFullName(),
					getPathCommand.getWhereClause(), enoviaPageSize);

			return EnoviaV6R2012xOrHigherQueryIteratorCommandResult.build(dmpClientFactoryConfig, service,
					connectionFactory, getPathCommand, version, vault, tenant, enoviaPageSize);
		}

		/**
		 * Makes no server call; the download runs only when the caller invokes writeTo on the
		 * single result returned.
		 */
		private CommandResult<BinaryResult> checkoutAsStream(final GetBinaryStreamCommand getBinaryStreamCommand) throws Exception {
			AbstractBinaryResult abstractBinaryResult = null;
			abstractBinaryResult = new DmpBinaryContainer(getBinaryStreamCommand.getFileContainer(), connectionFactory);
			CommandResult<BinaryResult> ret
			= CommandResults.single(abstractBinaryResult);
			return ret;
		}

		/**
		 * Collects deleted business-object ids and relationship ids, each part only when its flag
		 * or since-date asks for it. Both parts use one borrowed connection and the date format of
		 * its context. The result always holds two lists, and a part that was not requested yields
		 * an empty list.
		 */
		private CommandResult<DeletedObjects> runGetDeletedObjectsSince(
				GetDeletedObjectsSinceCommand getDeletedObjectsSinceCommand) throws Exception {
			ImmutableList.Builder<String> businessObjectsBuilder;
			ImmutableList.Builder<String> relationshipsBuilder;
			// Example: both since-dates null and both "all" flags false gives the "Invalid command
			// : empty" exception before any connection is borrowed.
			if (getDeletedObjectsSinceCommand.getBusinessObjectSinceDate() == null
					&& !getDeletedObjectsSinceCommand.isAllBusinessObjects()
					&& getDeletedObjectsSinceCommand.getRelationshipSinceDate() == null
					&& !getDeletedObjectsSinceCommand.isAllRelationships()) {
				throw new Exception("Invalid command : empty");
			}
			businessObjectsBuilder = ImmutableList.builder();
			relationshipsBuilder = ImmutableList.builder();
			SafeContext enoviaConnection = null;
			Context ctx = null;
			SimpleDateFormat sdf;

			enoviaConnection = connectionFactory.getEnoviaConnection("GetDeletedObjectsSince");
			try {
				ctx = enoviaConnection.getContext();
				// The format comes from the context so that the epoch-zero string built for "all"
				// requests is in the form the server expects.
				sdf = DateFormatUtil.initDateFormat(ctx);
				String sinceDate;
				// Fetch Business Objects only if requested by getDeletedObjectsCommand
				if (getDeletedObjectsSinceCommand.isAllBusinessObjects()
						|| getDeletedObjectsSinceCommand.getBusinessObjectSinceDate() != null) {
					// Priority: the "all" flag wins over a date; otherwise a non-zero timestamp
					// offset selects toENOVIADateTime, and a zero offset uses the date's original
					// string as it was given.
					if (getDeletedObjectsSinceCommand.isAllBusinessObjects())
						sinceDate = sdf.format(new Date(0l));
					else if (getDeletedObjectsSinceCommand.getTimestampOffset() != 0) {
						getDeletedObjectsSinceCommand.getBusinessObjectSinceDate().getDateTime()
								.plusMinute(getDeletedObjectsSinceCommand.getTimestampOffset());
						sinceDate = getDeletedObjectsSinceCommand.getBusinessObjectSinceDate()
								.toENOVIADateTime();
					} else
						sinceDate = getDeletedObjectsSinceCommand.getBusinessObjectSinceDate()
								.getOriginalDateTime();

					if (logger.isVerboseEnabled()) {
						logger.verbose("Getting deleted business object ids from date '{}'", sinceDate);
					}
					// Checked immediately before the server call so that a client whose pool is
					// being torn down fails with IllegalStateException; the connection is still
					// returned by the finally block.
					Preconditions.checkState(!isDestroyingCnxPool.get(),
							"The current client is being destroyed");
					final String[] deletedBusinessObjectsIds = matrix.db.BusinessObject
							.getDeletedBusinessObjects(ctx, "*", sinceDate);
					// A null array counts as no deletions, leaving that list empty.
					if (deletedBusinessObjectsIds != null) {
						logger.infoTenant(tenant, "Found {} deleted business object ids since '{}'",
								deletedBusinessObjectsIds.length, sinceDate);
						businessObjectsBuilder.add(deletedBusinessObjectsIds);
					}
				}
				if (getDeletedObjectsSinceCommand.isAllRelationships()
						|| getDeletedObjectsSinceCommand.getRelationshipSinceDate() != null) {
					if (getDeletedObjectsSinceCommand.isAllRelationships())
						sinceDate = sdf.format(new Date(0l));
					else if (getDeletedObjectsSinceCommand.getTimestampOffset() != 0) {
						getDeletedObjectsSinceCommand.getRelationshipSinceDate().getDateTime()
								.plusMinute(getDeletedObjectsSinceCommand.getTimestampOffset());
						sinceDate = getDeletedObjectsSinceCommand.getRelationshipSinceDate().toENOVIADateTime();
					} else
						sinceDate = getDeletedObjectsSinceCommand.getRelationshipSinceDate()
								.getOriginalDateTime();

					if (logger.isVerboseEnabled()) {
						logger.verbose("Getting deleted relationship ids from date '{}'", sinceDate);
					}
					Preconditions.checkState(!isDestroyingCnxPool.get(),
							"The current client is being destroyed");
					final String[] deletedRelationshipsIds = matrix.db.Relationship
							.getDeletedRelationships(ctx, "*", sinceDate);
					if (deletedRelationshipsIds != null) {
						logger.infoTenant(tenant, "Found {} deleted relationship ids since '{}'",
								deletedRelationshipsIds.length, sinceDate);
						relationshipsBuilder.add(deletedRelationshipsIds);
					}
				}
			} finally {
				// Runs whether a query, the format lookup or the state check failed.
				connectionFactory.returnConnection(enoviaConnection);
			}

			ImmutableList<String> businessObjectIds;
			businessObjectIds = businessObjectsBuilder.build();
			ImmutableList<String> relationshipIds;
			relationshipIds = relationshipsBuilder.build();
			return CommandResults.single((DeletedObjects) new DeletedObjectsImpl(businessObjectIds, relationshipIds));
		}

		public EnoviaServerVersion getEnoviaVersion() {
			return version;
		}

		/**
		 * Returns whether a freshly borrowed connection reports itself connected; a failure to
		 * borrow propagates as an exception instead of returning false.
		 */
		public boolean validate() throws Exception {
			SafeContext connection = null;
			connection = connectionFactory.getEnoviaConnection("GetDeletedObjectsSinceCommand-validate");
			try {
				return connection.isConnected();
			} finally {
				connectionFactory.returnConnection(connection);
			}
		}

		public String getTenant() {
			return tenant;
		}

		public String getVault() {
			return vault;
		}

		@Override
		public String getConnectedUserLogin() {
			return connectedUserLogin;
		}

		/**
		 * The active count comes from the connection factory and the query count from the base
		 * class. API calls are fixed at 0 and the last-active time is null, so InstancesMonitoring
		 * never writes lastActiveDateTime for these clients.
		 */
		@Override
		public ClientStatus getStatus() {
			return new ClientStatusImpl(connectionFactory.getActiveConnectionCount(), getConnectedUserLogin(),
					getTotalQueryCountInternal(), 0, null, null);
		}

		/**
		 * Delegates to the helper, passing this client so the tokens are read through it.
		 */
		private final UserSecurityHolder getSecurityTokens(String login, String password, String tenant) throws IOException {
			return ClientSecurityTokenHelper.getSecurityTokens(this, login, password, tenant);
		}

		/**
		 * Each call returns a new authenticator bound to this client.
		 */
		public Authenticator getAuthenticator() {
			return new Authenticator() {

				// Checks the credentials by connecting a brand-new Context and shutting it down
				// straight away, then loads security tokens only when the connect succeeded. A
				// failed shutdown returns an error result from the finally block, which overrides
				// the connect outcome.
				public RichAuthenticationResult authenticate(String username, String password, String originalUser) {
					final Context context;
					try {
						context = new Context("");
					} catch (MatrixException e) {
						logger.error(
								"Failed to authenticate user because of configuration error, cannot instanciate rip ENOVIA context",
								e);
						return errorResult("Failed to authenticate user because of configuration error, cannot instanciate rip ENOVIA context",
								e);
					}
					context.setUser(username);
					// With an empty password none is set, and the context keeps its own default.
					if (StringUtils.isNotEmpty(password)) {
						context.setPassword(password);
					}
					boolean ok;
					try {
						context.connect();
						ok = true;
					} catch (Throwable t) {
						logger.error("Failed to authenticate user '{}'", t, username);
						ok = false;
					} finally {
						try {
							context.shutdown();
						} catch (MatrixException e) {
							logger.error("Failed to close connection", e);
							return errorResult("Failed to close connection", e);
						}
					}
					if (!ok) {
						// Rejected credentials differ from errorResult only in the second flag and
						// in the null message.
						return new RichAuthenticationResultImpl(false, false, null, Collections.emptyList(), Collections.emptyList(),
								Collections.emptyList(), Collections.emptyList());
					} else {
						UserSecurityHolder holder = null;
						try {
							holder = getSecurityTokens(username, password, originalUser);
						} catch (IOException e) {
							logger.error("Failed to obtain user security tokens", e);
							return errorResult("Failed to obtain user security tokens", e);
						}
						return new RichAuthenticationResultImpl(true, false, null, holder.getSecurityTokens(), holder.getProjectSecurityTokens(),
								holder.getSecurityV2Context(), (holder.getAssignments()));
					}
				}

				public RichAuthenticationResult authenticate(String username, String password) {
					return authenticate(username, password, null);
				}

				// Builds the message from whichever parts are present. Example: message "Failed to
				// close connection" with a cause message "boom" gives "Failed to close connection
				// : boom (see logs for more details)". With neither part present it gives "Unkown
				// error occured".
				private RichAuthenticationResult errorResult(String message, Throwable t) {
					String errorMessage = null;
					if (t == null) {
						if (StringUtils.isEmpty(message)) {
							errorMessage = "Unkown error occured";
						} else {
							errorMessage = new StringBuilder(message).append(" (see logs for more details)").toString();
						}
					} else {
						if (StringUtils.isEmpty(message)) {
							errorMessage = new StringBuilder("Unknown error occured : ").append(t.getMessage()).append(
									" (see logs for more details)").toString();
						} else {
							errorMessage = new StringBuilder(message).append(" : ").append(t.getMessage())
									.append(" (see logs for more details)").toString();
						}
					}
					return new RichAuthenticationResultImpl(false, true, errorMessage, Collections.emptyList(), Collections.emptyList(),
							Collections.emptyList(), Collections.emptyList());
				}

				// Performs no password check and loads tokens with a null password and tenant. Any
				// Throwable becomes an error result that carries the cause's message.
				public RichAuthenticationResult authenticateTrustedUser(String username) {
					final UserSecurityHolder holder;
					try {
						holder = getSecurityTokens(username, null, null);
					} catch (Throwable t) {
						logger.error("Cannot load user '{}' security context", t, username);
						final String message = t.getMessage();
						return new RichAuthenticationResultImpl(false, true, "Cannot load user '" + username + "' : "
								+ message, Collections.emptyList(), Collections.emptyList(),
								Collections.emptyList(), Collections.emptyList());
					}
					return new RichAuthenticationResultImpl(true, false, null, holder.getSecurityTokens(), holder.getProjectSecurityTokens(),
							holder.getSecurityV2Context(), (holder.getAssignments()));
				}
			};
		}

		@Override
		protected MQLCommandRunner getMQLCommandRunner(String connectorName) throws Exception {
			return connectionFactory.getCommandRunner(connectorName);
		}

		public String getAgentUID() {
			return null;
		}

		/**
		 * Every query feature is reported as supported.
		 */
		public boolean isSupportedQueryFeature(QueryFeatures features) {
			return true;
		}

		@Override
		protected void destroyConnectionPool() throws Exception {
			// Set before the base class destroys the pool, so a deleted-objects call that starts
			// during teardown fails its state check.
			isDestroyingCnxPool.set(true);
			super.destroyConnectionPool();
		}
	}

	/**
	 * Iterates the concurrent map, so clients added during the loop may or may not appear; the
	 * returned list is immutable.
	 */
	public Collection<ClientStatus> getAllClientStatuses() {
		final ImmutableList.Builder<ClientStatus> builder = ImmutableList.builder();
		for (final Client client : clientsPerCredentials.values()) {
			builder.add(client.getStatus());
		}
		return builder.build();
	}

	/**
	 * Returns the cached client for the computed key or creates one. Creation happens under the
	 * static lock, and a client is cached only after it has been fully built. A failure or an
	 * unsupported version destroys the new connection factory, and the key stays absent so a later
	 * call tries again.
	 */
	protected Client getClient(final String connectorName, final Iterable<String> urls, final String login,
			final String role, final String password, String license, String protocol, final String tenant,
			final String vault, final boolean readOnly, final Properties connectionProperties,
			final HttpServletRequest request, final CVGraphManager<?> cvGraphManager,
			final HttpClientConfig httpClientConfig) throws Exception {
		Context casContext = null;
		// When a request is supplied, a CAS context must resolve from it; its user then replaces
		// the login argument in the key and in the connection setup.
		if (request != null) {
			casContext = CASEnoviaConnectionFactory.getCASContext(request);
			if (casContext == null) {
				throw new Exception("Cannot load CAS context");
			}
		}
		String dmpUserLogin;
		if (casContext != null) {
			dmpUserLogin = casContext.getUser();
		} else {
			dmpUserLogin = login;
		}
		final String clientConfigKey = getClientConfigKey(connectorName, urls, dmpUserLogin, role, password, vault,
				tenant, readOnly);
		// Unlocked fast path for cached clients; the key is checked again under the lock so that
		// two threads asking for the same key create only one client.
		if (clientsPerCredentials.containsKey(clientConfigKey)) {
			if (logger.isVerboseEnabled()) {
				logger.verbose("Returning cached client for user key '{}'", clientConfigKey);
			}
			return clientsPerCredentials.get(clientConfigKey);
		}

		synchronized (CLIENT_LOCK) {
			if (clientsPerCredentials.containsKey(clientConfigKey)) {
				if (logger.isVerboseEnabled()) {
					logger.verbose("Returning cached client for user key '{}'", clientConfigKey);
				}
				return clientsPerCredentials.get(clientConfigKey);
			} else {
				if (logger.isVerboseEnabled()) {
					logger.verbose("Loading new client instance for user key '{}'", clientConfigKey);
				}
				// Built once, from the first creator's credentials and CAS mode, then shared by
				// every client created afterwards.
				if (globalContext == null) {
					globalContext = GlobalEnoviaConnectionContext.tryBuildGlobalContext(dmpUserLogin, password,
							casContext != null);
				}
				final AbstractEnoviaConnectionFactory connectionFactory;
				// Non-CAS connection factories receive the SSO credentials; CAS factories are
				// built from the CAS context instead.
				if (casContext == null) {
					connectionFactory = AbstractEnoviaConnectionFactory.newConnectionFactory(new ClientConfig(urls, dmpUserLogin, role,
							password, vault, tenant, readOnly, false), globalContext, ssoLogin, ssoPassword);
				} else {
					connectionFactory = AbstractEnoviaConnectionFactory.newConnectionFactory(casContext, globalContext,
							new ClientConfig(urls, dmpUserLogin, role, password, vault, tenant, readOnly, false));
				}
				final EnoviaServerVersion version = connectionFactory.getVersion();
				logger.infoTenant(tenant, "Enovia version : '{}'", version);
				EnoviaV6R2009OrHigherClient result = null;
				// Accepts V6R2009 and any later version; for an older one result stays null and
				// the else branch below raises UNSUPPORTED_VERSION_CODE.
				if (EnoviaVersions.V6R2009.isBefore(version) || EnoviaVersions.V6R2009.isEqualTo(version)) { // 6R2009 or later
					try {
						result = new EnoviaV6R2009OrHigherClient(dmpClientFactoryConfig, casContext, connectionFactory,
								globalContext, threadPool, cvGraphManager, version, connectorName,
								getConnectedUserLogin(casContext, connectionFactory), vault, tenant);
					} catch (Exception e) {
						// Destroys the pool of a client that will never be cached, then rethrows
						// the original exception.
						try {
							connectionFactory.destroy();
						} catch (Exception e1) {
							logger.error("Failed to close metadata connection pool on client creation failure", e1);
						}
						throw e;
					}
				}
				if (result != null) {
					// Only this locked section writes to the map.
					clientsPerCredentials.put(clientConfigKey, result);
				} else {
					try {
						connectionFactory.destroy();
					} catch (Exception e) {
						logger.error("Failed to close metadata connection pool on unsupported version", e);
					}
					throw new EnoviaException("Unsupported ENOVIA version", EnoviaErrorCodes.UNSUPPORTED_VERSION_CODE);
				}
				return result;
			}
		}

	}

	/*
	 * Periodically logs the status of the cached clients and writes it to a JSON file in the run directory.
	 */
	private static class InstancesMonitoring implements Runnable {

		/**
		 * Pretty printing makes the status file indented for reading.
		 */
		final JsonGeneratorFactory jsonGeneratorfactory = Json.createGeneratorFactory(
				Collections.<String, Boolean> singletonMap(JsonGenerator.PRETTY_PRINTING, Boolean.TRUE));

		/**
		 * Same map instance the factory fills, so each run sees the clients added since the
		 * previous one.
		 */
		private final Map<String, Client> clientsPerCredentials;

		InstancesMonitoring(Map<String, Client> clientsPerCredentials) {
			this.clientsPerCredentials = clientsPerCredentials;
		}

		@Override
		public void run() {
			try {
				StringWriter writer = new StringWriter();
				JsonGenerator jsonGenerator = jsonGeneratorfactory.createGenerator(writer);
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStartArray("clientStatuses");
				for (Map.Entry<String, Client> entry : this.clientsPerCredentials.entrySet()) {
					String clientName = entry.getKey();
					ClientStatus clientStats = entry.getValue().getStatus();
					jsonGenerator.writeStartObject();
					jsonGenerator.write("configKey", clientName);
					jsonGenerator.write("activeConnectionCount", clientStats.getActiveConnectionCount());
					if (clientStats.getLastActiveDateTime() != null) {
						jsonGenerator.write("lastActiveDateTime",
								clientStats.getLastActiveDateTime().print(new DateTimeDisplay()));
					}
					if (StringUtils.isNotEmpty(clientStats.getConnectedUser())) {
						jsonGenerator.write("connectedUser", clientStats.getConnectedUser());
					}
					jsonGenerator.write("totalApiCalls", clientStats.getTotalAPICalls());
					jsonGenerator.write("queryCount", clientStats.getTotalQueryCount());

					jsonGenerator.writeEnd();
				}
				// The first writeEnd closes the clientStatuses array and the second closes the
				// root object.
				jsonGenerator.writeEnd();
				jsonGenerator.writeEnd();
				jsonGenerator.close();

				String asJsonString = writer.toString();
				logger.verbose(asJsonString);

				// Rewritten in full on each run (append is false), so the file always holds only
				// the latest snapshot.
				File statSummaryFile = new File(ConnectorsEnvironment.getInstance().getRunDir(), "DMPClientsStatus.json");

				try (FileOutputStream fileOutputStream = new FileOutputStream(statSummaryFile, false);
						PrintWriter printWrit = new PrintWriter(fileOutputStream)) {
					printWrit.write(asJsonString);
				} catch (IOException e) {
					logger.error("failed to write monitoring status to file {}", e, statSummaryFile);
				}
			} catch (Throwable t) {
				logger.error("status monitoring failed", t);
			}

		}
	}

}
