/*
 * Obtains file-service checkout tickets for business-object files, streams a file through such a
 * ticket into a caller's OutputStream, and builds file descriptions from selectable value lists.
 * buildTicket borrows a connection from the factory for the session, requests a ticket, gives the
 * connection back, and wraps the container's metadata and ticket into a new FileContainer.
 * checkoutTo is static: it takes a ticket string and action URL and writes the single named file.
 * If the current checkout signature is missing at run time, it falls back to a reflectively found
 * overload. getFiles turns parallel value lists, keyed by version-specific selectables, into
 * containers that parse their values lazily, optionally filtered by a FileFilter.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.indexation.FileFilter;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.OutputStreamSource;
import com.matrixone.fcs.mcs.Checkout;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import matrix.db.BusinessObjectProxy;
import matrix.db.TicketWrapper;

/**
 * The connection factory and session name are used only by buildTicket; every other method is
 * static and needs no instance.
 */
public class FCSHelper {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(FCSHelper.class);

	private final AbstractEnoviaConnectionFactory enoviaConnectionFactory;
	private final String sessionName;

	protected FCSHelper(AbstractEnoviaConnectionFactory enoviaConnectionFactory, String sessionName) {
		this.enoviaConnectionFactory = enoviaConnectionFactory;
		this.sessionName = sessionName;
	}

	/**
	 * Size and modified date are copied from the given container through its getters. For a lazy
	 * container, a non-numeric size string makes getSize throw NumberFormatException, and an empty
	 * one yields -1.
	 */
	public FileContainer buildTicket(FileContainer container) throws Exception {
		final String objectId = container.getObjectId();
		final String format = container.getFormat();
		final String name = container.getName();
		// The finally block returns this connection whether doIt succeeds or throws, so a failed
		// checkout does not keep it borrowed.
		SafeContext connection = enoviaConnectionFactory.getEnoviaConnection(sessionName);
		final TicketWrapper ticketWrapper;
		try {
			// The request holds a single BusinessObjectProxy built from the container's id, format
			// and name. The other arguments are the same fixed values on every call.
			ticketWrapper = Checkout.doIt(connection.getContext(), false, "", null, null, Lists.newArrayList(new BusinessObjectProxy(objectId, format, name)), true, false);
		} catch(Throwable t) {
			// Any Throwable, including Errors, is logged and rethrown as a checked Exception that
			// names the object, file and format.
			logger.error("[{}] Failed checkout ticket for file '{}' format '{}'", t, objectId, name, format);
			throw new Exception(String.format("[%s] Failed checkout ticket for file '%s' format '%s'", objectId, name, format), t);
		} finally {
			enoviaConnectionFactory.returnConnection(connection);
		}
		// An empty export string is only warned about and the container is still returned. Passing
		// that ticket to checkoutTo fails its precondition with IllegalArgumentException.
		if(Strings.isNullOrEmpty(ticketWrapper.getExportString())) {
			logger.warn("[{}] com.matrixone.fcs.mcs.Checkout.doIt returned an empty ticket for file '{}' format '{}'. Checkout may fail.", objectId, name, format);
		} else {
			if(logger.isVerboseEnabled()) {
				logger.verbose("Successfully obtained a checkout ticket for the file '{}' on object '{}' with format '{}'. URL={}, syncNeeded={} ", container.getName(), container.getObjectId(), container.getFormat(), ticketWrapper.getActionURL(), ticketWrapper.isSyncNeeded());
			}
		}
		// Taken after the checkout call returns; getTicketCreationDateTime later exposes it.
		DateTimeWrapper creationDateTime = DateTimeWrapper.now();
		return new FCSHelperFileContainer(container.getSize(), container.getName(), container.getFormat(), container.getModified(), container.getObjectId(), ticketWrapper, creationDateTime);
	}

	/**
	 * Both fields are volatile so the unlocked fast paths see the values published inside the
	 * synchronized block. The method is assigned before the flag is set.
	 */
	private static volatile Method oldCheckoutMth = null;
	private static volatile boolean oldCheckoutTried = false;
	/**
	 * Double-checked lookup that returns true once the method is found. On the first failing
	 * lookup, NoSuchMethodException propagates out through checkoutTo to its caller.
	 */
	private static boolean lookup2011xCheckoutMethod() throws NoSuchMethodException, SecurityException{
		if(oldCheckoutMth != null) {
			return true;
		}
		if(oldCheckoutTried) {
			// The method is re-read here because another thread may have stored it between the two
			// volatile reads above.
			return oldCheckoutMth != null;
		}
		// Holding the class lock ensures that only one thread performs the reflective lookup.
		synchronized (FCSHelper.class) {
			if(oldCheckoutMth != null) {
				return true;
			}
			if(oldCheckoutTried) {
				return false;
			}
			// The flag is set after getMethod, even if it throws. If the lookup throws, later calls
			// return false at once and checkoutTo rethrows the original NoSuchMethodError.
			try {
				// older FcsClient.checkout overload taking a HashMap, resolved reflectively
				oldCheckoutMth = FcsClient.class.getMethod("checkout", String.class, String.class, String.class, HashMap.class, OutputStreamSource.class,String.class);
			} finally {
				oldCheckoutTried = true;
			}
			// Reached only when getMethod returned normally, so the method is non-null here.
			return true;
		}
	}

	/**
	 * The caller's stream is handed to the FCS client as is and is not closed here. The source
	 * accepts only a stream request whose name equals fileName exactly, for example "a.pdf"
	 * matches "a.pdf" but not "A.pdf". Any other name raises IOException, which aborts the
	 * checkout.
	 */
	public static void checkoutTo(final String ticket, String actionUrl, final String fileName, final OutputStream outputStream) throws Exception {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(ticket), "Cannot checkout a file with an empty ticket");
		final AtomicBoolean started = new AtomicBoolean(false);
		final AtomicBoolean error = new AtomicBoolean(false);
		OutputStreamSource outputStreamSource = new OutputStreamSource() {
			public OutputStream getNextOutputStream(String outputFilename, boolean notused) throws IOException {
				if( !outputFilename.equals( fileName ) ) {
					error.set(true);
					throw new IOException("File name '" + outputFilename + "' is not equal to '" + fileName + "'");
				}
				started.set(true);
				return outputStream;
			}
		};
		try {
			// The application context and the last argument are empty strings, and the map is a
			// fresh empty HashMap.
			FcsClient.checkout(ticket, /* actionURL: */actionUrl, /* applicationContext : */ "", new HashMap<String, String>(), outputStreamSource, "");
		} catch(NoSuchMethodError e) {
			// fall back to the older checkout signature when the current one is missing
			if(lookup2011xCheckoutMethod()) {
				try {
					// The target is null because the method is static; the arguments are the same
					// as in the direct call.
					oldCheckoutMth.invoke(null, ticket, /* actionURL: */actionUrl, /* applicationContext : */ "", new HashMap<String, String>(), outputStreamSource, "");
				} catch(InvocationTargetException ie) {
					// Unwraps the reflective wrapper so callers see the same checked exception a
					// direct call would throw. Errors and other throwables stay wrapped in the
					// InvocationTargetException.
					if(ie.getCause() instanceof Exception) {
						throw Exception.class.cast(ie.getCause());
					}
					throw ie;
				}
			} else {
				throw e;
			}
		} catch(SSLHandshakeException e){
			// The full stack trace text is searched, so the PKIX message is found even when it
			// sits in a nested cause. Other handshake failures are rethrown unchanged.
			if(Throwables.getStackTraceAsString(e).contains("PKIX path building failed")){
				logger.error("Certifcate on FCS url '{}' is not deployed locally", e, actionUrl);
				throw new Exception("You must deploy the remote FCS certificate to your local cloud data dir (URL='" + actionUrl +"'", e);
			}
			throw e;
		}
	}

	public static List<FileContainer> getFiles(
			FileFilter fileFilter,
			ENOVIADateTimeFactory enoviaDateTimeParser,
			FileIndexationMode fileIndexationMode,
			EnoviaServerVersion version,
			Map<String, List<String>> itemIds,
			Map<String, List<String>> fileInfos
	) throws Exception {
		// Returns before touching either map when indexation is disabled.
		if(fileIndexationMode == null || fileIndexationMode == FileIndexationMode.NONE) {
			return Collections.emptyList();
		}

		// Only the first id is used, as the object id for every returned file and for logging.
		final List<String> ids = itemIds.get("id");
		if(ids == null || ids.isEmpty()) {
			throw new Exception("No id provided to get file informations");
		}

		// Selectable keys depend on the server version. A null key, or a key absent from
		// fileInfos, leaves that attribute as an empty list.
		String fileSizeSelectable = Selectables.getFileSizeSelectable(version);
		String fileNameSelectable = Selectables.getFileNameSelectable(version);
		String fileFormatSelectable = Selectables.getFileFormatSelectable(version);
		String fileModifiedSelectable = Selectables.getFileModifiedSelectable(version);
		String fileSynchronizedSelectable = Selectables.getFileSynchronizedSelectable(version);

		final List<String> filesSize = fileSizeSelectable != null ? CollectionUtils.orEmptyList(fileInfos.get(fileSizeSelectable)) : Collections.<String>emptyList();
		final List<String> filesName = fileFormatSelectable != null ? CollectionUtils.orEmptyList(fileInfos.get(fileNameSelectable)) : Collections.<String>emptyList();
		final List<String> filesFormat = fileFormatSelectable != null ? CollectionUtils.orEmptyList(fileInfos.get(fileFormatSelectable)) : Collections.<String>emptyList();
		final List<String> filesModified = fileModifiedSelectable != null ? CollectionUtils.orEmptyList(fileInfos.get(fileModifiedSelectable)) : Collections.<String>emptyList();
		final List<String> filesSynchronized = fileSynchronizedSelectable != null ? CollectionUtils.orEmptyList(fileInfos.get(fileSynchronizedSelectable)) : Collections.<String>emptyList();

		// Every value list is dumped only at verbose level.
		if(logger.isVerboseEnabled()) {
			for(String name: filesName) {
				logger.verbose("[{}] : Name : {}", ids.get(0), name);
			}
			for(String size: filesSize) {
				logger.verbose("[{}] : Size : {}", ids.get(0), size);
			}
			for(String format: filesFormat) {
				logger.verbose("[{}] : Format : {}", ids.get(0), format);
			}
			for(String modified: filesModified) {
				logger.verbose("[{}] : Modified : {}", ids.get(0), modified);
			}
			for(String synchronized2: filesSynchronized) {
				logger.verbose("[{}] : Synchronized : {}", ids.get(0), synchronized2);
			}



			logger.verbose("Here are file informations : ");
			for(Map.Entry<String, List<String>> info: fileInfos.entrySet()) {
				logger.verbose("[{}] '{}' : '{}'", ids.get(0), info.getKey(), Joiner.on("', '").join(info.getValue()));
			}
		}
		// No names or no formats means the object has no files. Otherwise the size, format and
		// modified counts must equal the name count. For example, with 2 names, 2 formats, 2 sizes
		// and 1 modified value, an exception listing all values is thrown. The synchronized list
		// is only logged and is not part of this check.
		if(CollectionUtils.isEmpty(filesName) || CollectionUtils.isEmpty(filesFormat)) {
			return Collections.emptyList();
		}
		else if(filesSize.size() != filesName.size() || filesSize.size() != filesFormat.size() || filesSize.size() != filesModified.size()) {
			throw new Exception("Failed to determine file informations on business object '" + ids.get(0) + "' with file metas name=['" + Joiner.on("', '").join(filesName) + "'], size=['" + Joiner.on("', '").join(filesSize) + "'], format=['" + Joiner.on("', '").join(filesFormat) + "'], modified=['" + Joiner.on("', '").join(filesModified) + "'], synchronized=['" + Joiner.on("', '").join(filesSynchronized) + "']");
		}
		else {
			ImmutableList.Builder<FileContainer> result = ImmutableList.builder();
			// Index i pairs the i-th entry of each list. Raw strings are stored and only parsed
			// when the getters are called.
			for(int i = 0; i < filesName.size(); i++) {
				String name = filesName.get(i);
				String format = filesFormat.get(i);
				FileContainer fileContainer = getFileContainer(filesSize.get(i), name, format, filesModified.get(i), enoviaDateTimeParser, ids.get(0));
				// A null filter accepts every file; otherwise the filter sees the first id
				// together with the container.
				if(fileFilter == null || fileFilter.accept(ids.get(0), fileContainer)) {
					result.add(fileContainer);
				}
			}
			return result.build();
		}
	}

	/**
	 * Has two forms: lazy strings without a ticket, built by getFiles, and resolved values with a
	 * ticket, built by buildTicket. The getters prefer the resolved fields when present.
	 */
	private static final class FCSHelperFileContainer implements FileContainer {

		final String sizeString;
		final String name;
		final String format;
		final String modifiedString;
		final ENOVIADateTimeFactory enoviaDateTimeParser;
		final ENOVIADateTime modified;
		final String objectId;
		final TicketWrapper ticketWrapper;
		final DateTimeWrapper ticketCreationDateTime;
		final Long size;
		/**
		 * Lazy form: size and modified stay as strings, and every ticket field is null.
		 */
		public FCSHelperFileContainer(String sizeString, String name, String format, String modifiedString, ENOVIADateTimeFactory enoviaDateTimeParser, String objectId) {
			this.sizeString = sizeString;
			this.name = name;
			this.format = format;
			this.modifiedString = modifiedString;
			this.enoviaDateTimeParser = enoviaDateTimeParser;
			this.objectId = objectId;
			this.modified = null;
			this.ticketWrapper = null;
			this.ticketCreationDateTime = null;
			this.size = null;
		}
		/**
		 * Resolved form: the parser and raw strings are null, and the ticket and its creation time
		 * are set.
		 */
		public FCSHelperFileContainer(long size, String name, String format, ENOVIADateTime modified, String objectId, TicketWrapper ticketWrapper, DateTimeWrapper ticketCreationDateTime) {
			this.size = size;
			this.sizeString = null;
			this.name = name;
			this.format = format;
			this.modified = modified;
			this.modifiedString = null;
			this.enoviaDateTimeParser = null;
			this.objectId = objectId;
			this.ticketWrapper = ticketWrapper;
			this.ticketCreationDateTime = ticketCreationDateTime;
		}
		@Override
        public long getSize() {
			// Resolved size wins. Otherwise an empty string gives -1, and "2048" parses to 2048.
			// Non-numeric text throws NumberFormatException.
			if(size != null) {
				return size.longValue();
			}
			if(Strings.isNullOrEmpty(sizeString)) {
				return -1;
			}
			return Long.parseLong(sizeString);
        }
		@Override
        public String getName() {
	        return name;
        }
		@Override
        public String getFormat() {
	        return format;
        }
		@Override
        public ENOVIADateTime getModified() {
			// Any parse exception is swallowed, so null means the value is missing or unparseable.
			if(modified != null) {
				return modified;
			}
			if(Strings.isNullOrEmpty(modifiedString)) {
				return null;
			}
			try {
				return enoviaDateTimeParser.parseFromEnoviaString(modifiedString);
			} catch(Exception e) {
				// ignore
				return null;
			}
        }
		@Override
        public String getObjectId() {
	        return objectId;
        }
		public DateTimeWrapper getTicketCreationDateTime() {
			// Returns null without a ticket, even if a creation time were stored.
			if(ticketWrapper == null) {
				return null;
			}
			return ticketCreationDateTime;
		}
		@Override
		public String getTicketActionURL() {
			// Both ticket accessors return null for lazy containers produced by getFiles.
			if(ticketWrapper == null) {
				return null;
			}
			return ticketWrapper.getActionURL();
		}
		@Override
		public String getTicketExportString() {
			if(ticketWrapper == null) {
				return null;
			}
			return ticketWrapper.getExportString();
		}
	}

	/**
	 * Produces the lazy form used by getFiles.
	 */
	private static FileContainer getFileContainer(String sizeString, String name, String format, String modifiedString,
			ENOVIADateTimeFactory factory, String objectId) {
		return new FCSHelperFileContainer(sizeString, name, format, modifiedString, factory, objectId);
	}


}
