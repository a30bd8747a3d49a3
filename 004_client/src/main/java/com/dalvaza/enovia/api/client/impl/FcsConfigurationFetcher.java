/*
 * Builds a snapshot of the FCS configuration by running MQL commands on an ENOVIA connection. It
 * lists stores and locations, prints each one with selected fields as TCL dump output, and parses
 * that output into FcsStore and FcsLocation objects. getFcsConfiguration opens one command runner,
 * passes it to getStores, and closes it afterwards even if the fetch fails. Every command goes
 * through runMQLCommand, which caches the output in a file under the build directory (in a
 * subfolder named after source, when set). The file name comes from a hash of the command and its
 * arguments, and the file is reused until it is older than the configured lifetime. Modified dates
 * are parsed with a factory built from the connection's date format when the fetcher is
 * constructed.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.FcsLocation;
import com.dalvaza.enovia.api.container.FcsStore;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.helper.MQLCommands;
import com.dalvaza.enovia.api.container.impl.FcsLocationImpl;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import com.dalvaza.papi.enovia.commons.utils.impl.ENOVIADateTimeFactoryImpl;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

public class FcsConfigurationFetcher {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(FcsConfigurationFetcher.class);
	
	private final Context enoviaConnection;
	/**
	 * Name of the subdirectory of the build directory that holds this fetcher's cache files; null
	 * or empty puts the files directly in the build directory, so fetchers with different sources
	 * keep separate caches.
	 */
	private final String source;
	/**
	 * How long a cache file stays reusable after its last modification, measured in the unit of
	 * the next field.
	 */
	private final int cacheLifeTimeDuration;
	private final TimeUnit cacheLifeTimeDurationTimeUnit;
	
	/**
	 * Parses the modified dates found in store and location output; shared by both so that they
	 * read dates the same way.
	 */
	private final ENOVIADateTimeFactory enoviaDateTimeParser;
	
	/**
	 * 
	 * @param source the source of the set of FCS locations fetched, this help having multiple FCS locations set mixed
	 * @param cacheLifeTimeDuration the duration of the cache for the FCS configuration
	 * @param cacheLifeTimeDurationTimeUnit the time unit of the cacheLifeTimeDuration
	 */
	public FcsConfigurationFetcher(Context enoviaConnection,
			String source,
			int cacheLifeTimeDuration,
			TimeUnit cacheLifeTimeDurationTimeUnit) {
		super();
		this.enoviaConnection = enoviaConnection;
		this.cacheLifeTimeDuration = cacheLifeTimeDuration;
		this.cacheLifeTimeDurationTimeUnit = cacheLifeTimeDurationTimeUnit;
		SimpleDateFormat simpleDateFormat;
		try {
			// A MatrixException is turned into an IllegalStateException, so the constructor fails
			// instead of leaving the date parser unset.
			simpleDateFormat = DateFormatUtil.initDateFormat(enoviaConnection);
		} catch (MatrixException e) {
			throw new IllegalStateException("Cannot load ENOVIA date time format", e);
		}
		// When the connection gives no date format, the factory is created with a null pattern.
		if(simpleDateFormat != null)
			enoviaDateTimeParser = new ENOVIADateTimeFactoryImpl(simpleDateFormat.toPattern(), null);
		else
			enoviaDateTimeParser = new ENOVIADateTimeFactoryImpl(null, null);
		
		this.source = source;
	}
	
	public FcsConfiguration getFcsConfiguration() throws Exception {
		// The runner is closed in the finally block, so it is released even when getStores throws;
		// nothing after that block may run MQL commands.
		final MQLCommandRunner runner = MQLCommands.getCommandRunner(enoviaConnection);
		Collection<FcsStore> stores;
		try{
			stores = getStores(runner);
		}finally{
			runner.close();
		}
		// The guard means the transformed and joined list of store names is only built when
		// verbose logging is on.
		if(logger.isVerboseEnabled())
			logger.verbose("Found store names : '{}'", Joiner.on("', '").join(Iterables.transform(stores, new Function<FcsStore, String>(){

				@Override
				public String apply(FcsStore input) {
					return "Store={name='" + input.getName() + "'}";
				}
				
			})));
			
		// Anonymous classes can only capture effectively final locals, hence this copy of stores.
		final Collection<FcsStore> finalStores = stores;
		
		return
			new FcsConfiguration(){

				private static final long serialVersionUID = 1L;

				@Override
				public Collection<FcsStore> getStores(){
					return finalStores;
				}
				
			};
		
	}
	
	/**
	 * Reads the store names one per line, fetches every location once and indexes it by name, then
	 * prints seven fields for each store and turns each output line into an FcsStore. Locations
	 * named by a store but missing from the index are logged and left out.
	 */
	private Collection<FcsStore> getStores(final MQLCommandRunner runner) throws Exception{
		
		String listStoreOutput = runMQLCommand(runner, "list store;", Collections.<String>emptyList());
		
		final LineIterator liststoreLineIterator = new LineIterator(new StringReader(listStoreOutput));
		final Collection<String> storeNames = Lists.newArrayList();
		while(liststoreLineIterator.hasNext()){
			storeNames.add(liststoreLineIterator.nextLine());
		}
		liststoreLineIterator.close();
		
		// Get locations
		final Map<String, FcsLocation> locationsByName = Maps.newHashMap();
		// Each location is queried once here rather than once per store that refers to it, so N
		// stores sharing a location cost one print location command.
		Collection<String> locationNames = getLocationNames(runner);
		for(String locationName: locationNames){
			locationsByName.put(locationName, getFcsLocation(runner, locationName));
		}
		
		// list Store format :
		// "file" "localhost" "F:\STORE" { /storehost2_STORE /storehost3_STORE } http://fcshost1.example/enovia "11/6/2014 10:34:38 AM" "this store is created for DEMO purposes"
		
		final ImmutableList.Builder<FcsStore> storesBuilder = ImmutableList.builder();
		
		// The order of these keys is binding: they fill $2 to $8 in the print command, and
		// parseStore maps the i-th column of the dump to the i-th key, so the two must stay in
		// step.
		final ImmutableList<String> dumpKeys = ImmutableList.<String>builder()
				.add("protocol",
					"host",
					"path",
					"location",
					"fcsurl",
					"modified",
					"description").build();
		for(final String storeName:storeNames){
			String printStoreOutput = runMQLCommand(runner, "print store $1 select $2 $3 $4 $5 $6 $7 $8 dump tcl",
					ImmutableList.<String>builder()
					.add(storeName)
					.addAll(dumpKeys)
					.build());
			
			final LineIterator printStoreLineIterator = new LineIterator(new StringReader(printStoreOutput));
			// Each output line is parsed on its own; a parse error on any line aborts the whole
			// fetch with an exception.
			while(printStoreLineIterator.hasNext()){
				String tclOutput = printStoreLineIterator.nextLine();
				SimpleTclTreeParser tclParser = new SimpleTclTreeParser(tclOutput);
				if(tclParser.getError() != null){
					throw new Exception("Failed to parse tcl '" + tclOutput + "' returned by command list store " + storeName, tclParser.getError());
				}
				
				// Maps each dump key to its values; location can hold several names, while the
				// other keys are read with their first value only.
				Map<String, Iterable<String>> properties = parseStore(tclParser, dumpKeys);
				
				Optional<String> protocol = MapHelper.getFirstValue(properties, "protocol");
				Optional<String> host = MapHelper.getFirstValue(properties, "host");
				Optional<String> path = MapHelper.getFirstValue(properties, "path");
				// A store with no location column gets an empty list, so the loop below adds
				// nothing.
				Iterable<String> locationNameIterable = Optional.fromNullable(properties.get("location")).or(Collections.<String>emptyList());
				String fcsurl = MapHelper.getFirstValue(properties, "fcsurl").orNull();
				String modified = MapHelper.getFirstValue(properties, "modified").orNull();
				String description = MapHelper.getFirstValue(properties, "description").orNull();
				// The default location is built from the store's own protocol, host, path and URL
				// fields, separately from the named locations.
				Optional<FcsLocation> defaultLocation = getStoreDefaultLocation(storeName, protocol, host, path, locationNameIterable, Optional.fromNullable(fcsurl), Optional.fromNullable(modified), Optional.fromNullable(description));
				final FcsLocation finalDefaultLocation = defaultLocation.orNull();
				final Collection<FcsLocation> locations = Lists.<FcsLocation>newArrayList();
				// Locations are added in the order the store lists them.
				for(String locationName: locationNameIterable){
					if(locationsByName.containsKey(locationName)){
						locations.add(locationsByName.get(locationName));
					}else{
						if(logger.isVerboseEnabled()){
							logger.verbose("Store '{}' has a location '{}' defined that does not exist", storeName, locationName);
						}
					}
				}
				
				
				storesBuilder.add(new FcsStore(){

					private static final long serialVersionUID = 1L;

					@Override
					public Collection<FcsLocation> getLocations() {
						return locations;
					}

					@Override
					public String getName() {
						return storeName;
					}
					
					@Override
					public FcsLocation getLocalStoreLocation(){
						// Without a default location this returns a new placeholder on each call
						// that carries only the store name, with port 0 and all other fields null.
						if(finalDefaultLocation == null){
							return new FcsLocationImpl(storeName, null, null, null, 0, null, null, null);
						}else{
							return finalDefaultLocation;
						}
					}
					
				});
				
			}
		}
		
		return storesBuilder.build();
	}
	
	/**
	 * Build the default store location
	 * @return default location object wrapped in an optional or {@link Optional#absent()} if the protocol is not defined
	 * or neither an existing path nor an fcsURL is defined
	 */
	private final Optional<FcsLocation> getStoreDefaultLocation(String name, Optional<String> protocol, Optional<String> host, Optional<String> path, Iterable<String> locations, Optional<String> fcsurl, Optional<String> modified, Optional<String> description) {
		// Without a protocol there is no default location
		if(false == protocol.isPresent()){
			return Optional.absent();
		}
		
		String hostName = host.orNull();
		String fcsUrl = fcsurl.orNull();
		String localPath = null;
		// A path is kept only if that directory exists on the machine running this code; the
		// stored value is then made absolute.
		if(path.isPresent()){
			File directory = new File(path.get());
			if(directory.exists()){
				localPath = directory.getAbsolutePath();
			}
		}
		
		// If there is a directory or an URL we can turn on the default location for the store
		if(fcsurl.isPresent() || localPath != null){
			ENOVIADateTime modifiedDate = null;
		  	if(modified.isPresent()) {
		  		try {
		  			// A date that cannot be parsed is logged and left null; the location is still
		  			// created.
		  			modifiedDate = this.enoviaDateTimeParser.parseFromEnoviaString(modified.get());
		  		} catch (Exception e) {
					logger.error("Failed to parse store modification date time '{}'", e, modified.get());
				}
		  	}
		  	// A default location always gets port -1 and no user.
		  	FcsLocation defaultLocation = createLocation(hostName, -1, localPath, fcsUrl, name, null, modifiedDate, description.orNull());
			return Optional.of(defaultLocation);
		}
		return Optional.<FcsLocation>absent();
	}
	
	/**
	 * Thin wrapper whose parameter order differs from the FcsLocationImpl constructor (name, url,
	 * user, host, port, directory, description, modified), so the arguments must be mapped with
	 * care.
	 */
	private FcsLocation createLocation(String hostName, int port, String directory, String fcsUrl, String name, String user, ENOVIADateTime modified, String description) {
		FcsLocation location;
		location = new FcsLocationImpl(name, fcsUrl, user, hostName, port, directory, description, modified);
		return location;
	}

	/**
	 * Each top-level node is one dump line; its children are the columns and their children are
	 * the values. The counter i spans all columns across every top-level node. In the sample from
	 * main, column 3 holds {storehost2_STORE} {storehost3_STORE}, so location maps to both names,
	 * and each other key maps to a single value. A column with no children leaves its key out of
	 * the map. More columns than keys makes Iterables.get throw IndexOutOfBoundsException.
	 */
	private final Map<String, Iterable<String>> parseStore(SimpleTclTreeParser tree, Iterable<String> keys) {
		Map<String, Iterable<String>> result = Maps.newHashMap();
		int i = 0;
		while(tree.hasNext()){
			TclNode next = tree.next();
			for(TclNode child:next.getChildren()){
				// Each child holds the values of the key at index i
				for(TclNode keyOrValue:child.getChildren()){
					String key = Iterables.get(keys, i);
					MapHelper.appendIterable(result, key, keyOrValue.getData());
				}
				i++;
			}
		}
		return result;
	}

	/**
	 * Return the list of Location defined in the DataBase.
	 */
	private Collection<String> getLocationNames(MQLCommandRunner runner)
			throws Exception {
		String listLocationAsString = runMQLCommand(runner, "list location;", Collections.<String>emptyList());
		// An empty or null command output yields an empty list rather than an error.
		if(StringUtils.isEmpty(listLocationAsString))
			return Collections.emptyList();
		final LineIterator listStoreLineIterator = new LineIterator(new StringReader(listLocationAsString));
		final Collection<String> locations = Lists.newArrayList();
		while(listStoreLineIterator.hasNext()){
			locations.add(listStoreLineIterator.nextLine());
		}
		
		return locations;
	}
	
	private Collection<String> getStoreLocationNames(MQLCommandRunner runner, String storeName, Collection<String> locationNames)
			throws Exception {
		String locations = runMQLCommand(runner,
				"print $1 $2 dump tcl;",
				Lists.newArrayList("store", storeName));
		
		Collection<String> result = Lists.newArrayList();
		
		final LineIterator printStoreLineIterator = new LineIterator(new StringReader(locations));
		while(printStoreLineIterator.hasNext()){
			String tclOutput = printStoreLineIterator.nextLine();
			SimpleTclTreeParser tclParser = new SimpleTclTreeParser(tclOutput);
			if(tclParser.getError() != null){
				throw new Exception("Failed to parse tcl '" + tclOutput + "' returned by command list store " + storeName, tclParser.getError());
			}
			
			result.addAll(searchForExactValues(tclParser, locationNames));
		}
		
		return result;
	}

	/**
	 * Prints eight fields for the location and builds the result from the first output line that
	 * parses to a top-level node. The child index follows the select order: 0 fcsurl, 1
	 * description, 2 modified, 3 protocol, 4 user, 5 host, 6 port, 7 path. Index 3 has no case, so
	 * protocol is read but dropped. Only the first value of each column is used, and empty values
	 * leave the field null.
	 */
	private FcsLocation getFcsLocation(MQLCommandRunner runner, String locationName) throws Exception {
		String queryModifiedFCS = runMQLCommand(runner,
				  		"print location $1 select $2 $3 $4 $5 $6 $7 $8 $9 dump tcl;",
				  		Lists.newArrayList(locationName, "fcsurl", "description", "modified", "protocol", "user", "host", "port", "path"));
		final LineIterator printLocationLineIterator = new LineIterator(new StringReader(queryModifiedFCS));
		while(printLocationLineIterator.hasNext()){
			String locationTclString = printLocationLineIterator.nextLine();
			final SimpleTclTreeParser tclParser = new SimpleTclTreeParser(locationTclString);
			if(tclParser.getError() != null){
				throw new Exception("Failed to parse tcl '" + locationTclString + "' returned by command print location " + locationName + " select fcsurl description modified protocol;", tclParser.getError());
			}
			
			if(tclParser.hasNext()){
				TclNode root = tclParser.next();
				// Get first value
				
				String description = null;
				ENOVIADateTime modified = null;
				String fcsUrl = null;
				String user = null;
				String host = null;
				String port = null;
				String path = null;
				
				for(int i = 0; i < root.getChildren().size(); i++){
					TclNode fcsTclNode = root.getChildren().get(i);
					if(CollectionUtils.isNotEmpty(fcsTclNode.getChildren())){
						String valueOfInterest = fcsTclNode.getChildren().get(0).getData();
						if(StringUtils.isNotEmpty(valueOfInterest)){
							switch (i) {
							case 0: // fcsurl
								fcsUrl = valueOfInterest;
								if(logger.isVerboseEnabled()){
									logger.verbose("Location '{}' has fcsURL '{}'", locationName, valueOfInterest);
								}
								break;
							case 1: // description
								description = valueOfInterest;
								if(logger.isVerboseEnabled()){
									logger.verbose("Location '{}' has description '{}'", locationName, valueOfInterest);
								}
								break;
							case 2: // modified
								// Nothing here catches a failure from the parser, so an exception
								// it throws propagates out of getFcsConfiguration; store dates, by
								// contrast, are only logged.
								modified = this.enoviaDateTimeParser.parseFromEnoviaString(valueOfInterest);
								if(logger.isVerboseEnabled()){
									logger.verbose("Location '{}' has modified '{}'", locationName, valueOfInterest);
								}
								break;
							case 4: // user
								user = valueOfInterest;
								if(logger.isVerboseEnabled()){
									logger.verbose("Location '{}' has user '{}'", locationName, valueOfInterest);
								}
								break;
							case 5: // host
								host = valueOfInterest;
								if(logger.isVerboseEnabled()){
									logger.verbose("Location '{}' has host '{}'", locationName, valueOfInterest);
								}
								break;
							case 6: // port
								port = valueOfInterest;
								if(logger.isVerboseEnabled()){
									logger.verbose("Location '{}' has port '{}'", locationName, valueOfInterest);
								}
								break;
							case 7: // path
								path = valueOfInterest;
								if(logger.isVerboseEnabled()){
									logger.verbose("Location '{}' has path '{}'", locationName, valueOfInterest);
								}
								break;
							}
						}
						
					}
				}
				
				return getFcsLocation(locationName, description, modified, fcsUrl, user, host, port, path);
				
				
			}
		}
		
		// Reached only when no output line yields a top-level node; the caller stores this null
		// under the location name.
		return null;
	}
	
	private FcsLocation getFcsLocation(
			String locationName,
			String description,
			ENOVIADateTime modified,
			String fcsUrl,
			String user,
			String host,
			String port,
			String path) {
		int portInt;
		// An empty or non-numeric port becomes -1, so "8080" gives 8080 while "abc" or "" gives
		// -1.
		if(StringUtils.isEmpty(port)) {
			portInt = -1;
		} else {
			try {
				portInt = Integer.parseInt(port);
			} catch(NumberFormatException e) {
				// Make impossible a proper port number
				portInt = -1;
			}
		}
		return new FcsLocationImpl(locationName, fcsUrl, user, host, portInt, path, description, modified);
	}

	// we add a cache in order to post less queries
	private String runMQLCommand(MQLCommandRunner runner, String command, Iterable<String> arguments) throws Exception {
		
		// The cache key is the hash of the command followed by its arguments joined with '-'. For
		// example, "list store;" with no arguments hashes "list store;" alone, so each distinct
		// command and argument set gets its own file.
		String fileName = getHash(new String(command +  Joiner.on('-').join(arguments)).getBytes()) + "_fcs_config_cache.mql";
		File file = getMQLCacheFile(fileName);
		String result;
		final Path path = file.toPath();
		// A cached file is used only if it is readable and now is before its last-modified time
		// plus the lifetime; with a one-second lifetime, a file written half a second ago is read
		// back, and one written two seconds ago triggers a new query.
		if (Files.isReadable(path) && DateTimeWrapper.now().before(DateTimeWrapper.newDateTime(file.lastModified(), TimeUnit.MILLISECONDS).plus(this.cacheLifeTimeDuration, this.cacheLifeTimeDurationTimeUnit)) ) {
			result = FileUtils.readFileToString(file, "UTF-8");
		} else {
			// Additional check if the file exists but is not readable then we display a warning
			if(Files.isRegularFile(path) && false == Files.isReadable(path)){
				logger.warn("The file '{}' exists but is not readable. "
						+ "An MQL request must be made every time for the command '{}', "
						+ "the performances suffers as a result.",
						file.getAbsolutePath(),
						command);
			}
			// Only non-empty output is written to the cache; empty output is returned as null and
			// nothing is stored, so the next call queries again.
			result = runner.run(command, arguments);
			if(StringUtils.isNotEmpty(result)){
				FileUtils.write(file, result, "UTF-8");
			}else{
				result = null;
			}
		}
		return result;
	}

	private String getHash(final byte[] bytes){
		try{
			// Falls back to sha256Hex when the sha1Hex method cannot be found at runtime; the two
			// give different file names, so caches written under one are not found under the
			// other.
			return DigestUtils.sha1Hex(bytes);
		}catch(NoSuchMethodError e){
			return DigestUtils.sha256Hex(bytes);
		}
	}
	
	private File getMQLCacheFile(String fileName) {
		File result;
		if(StringUtils.isEmpty(source)){
			result = new File(ConnectorsEnvironment.getInstance().getBuildDir(), fileName);
		}else{
			File sourceDirectory = new File(ConnectorsEnvironment.getInstance().getBuildDir(), source);
			// Only the last directory level is created here; the build directory itself is
			// expected to exist.
			if(false == sourceDirectory.exists()){
				sourceDirectory.mkdir();
			}
			
			result = new File(sourceDirectory, fileName);
		}
		return result;
	}

	/**
	 * Search for nodes whose data exactly equals one of the given values and return those values
	 */
	private Collection<String> searchForExactValues(SimpleTclTreeParser tree, Collection<String> values) {
		Collection<String> result = Lists.newArrayList();
		while(tree.hasNext()){
			TclNode next = tree.next();
			result.addAll(searchForExactValues(next, values));
		}
		return result;
	}
	
	/**
	 * Search the node and its descendants for exact matches of the given values
	 */
	private Collection<String> searchForExactValues(TclNode node, Collection<String> values){
		Collection<String> result = Lists.newArrayList();
		if(StringUtils.isNotEmpty(node.getData())){
			for(String value : values){
				if(value.equals(node.getData())){
					result.add(value);
				}
			}
		}
		if(CollectionUtils.isNotEmpty(node.getChildren())){
			for(TclNode child:node.getChildren()){
				result.addAll(searchForExactValues(child, values));
			}
		}
		return result;
	}
	
	/**
	 * Runs parseStore on a hard-coded store dump line, using a fetcher built with a null
	 * connection, and prints each key with its values.
	 */
	public static void main(String[] args) {
		FcsConfigurationFetcher fetcher = new FcsConfigurationFetcher(null, null, 1, TimeUnit.SECONDS);
		SimpleTclTreeParser tclParser = new SimpleTclTreeParser("{"
				+ "{{file}} "
				+ "{{localhost}} "
				+ "{{F:\\STORE}} "
				+ "{{storehost2_STORE} {storehost3_STORE}} "
				+ "{{http://fcshost1.example/enovia}} "
				+ "{{11/6/2014 10:34:38 AM}} "
				+ "{{this store is created for DEMO purposes}}"
				+ "}");
		Map<String, Iterable<String>> parseStore = fetcher.parseStore(tclParser, Lists.newArrayList("protocol",
				"host",
				"path",
				"location",
				"fcsurl",
				"modified",
				"description"
		));
		for(String key : parseStore.keySet()){
			System.out.println("'" + key+ "'->['" + Joiner.on("', '").join(parseStore.get(key)) +"']");
		}
	}
}
