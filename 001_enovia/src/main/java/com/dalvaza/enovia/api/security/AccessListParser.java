/*
 * Parses access-list text, given either as a string or as a file, with one record per line. Each
 * line goes through SimpleTclTreeParser, and the first four children of its node are read by
 * position as the id, the name, the accesses and the access path names. parse gets its input from
 * getLineIterator and builds immutable AccessList objects. Each AccessPath in them pairs an access
 * with the SecurityPath constant of the same name. Problems are gathered in a list rather than
 * stopping the loop, so after the whole input is read the caller gets either every list or one
 * Exception.
 */
package com.dalvaza.enovia.api.security;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.List;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * Simple parser for access list tcl output.
 */
public class AccessListParser {

	/**
	 * The logger.
	 */
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AccessListParser.class);
	
	/**
	 * Column of the ID.
	 */
	private static final int COLUMN_ID = 0;
	
	/**
	 * Column of the name.
	 */
	private static final int COLUMN__NAME = 1;
	
	/**
	 * Column of the security access.
	 */
	private static final int COLUMN_ACCESS = 2;
	
	/**
	 * Column of the access paths.
	 */
	private static final int COLUMN_ACCESS_PATH = 3;
	
	/**
	 * The tcl.
	 */
	private final String accessListTcl;
	
	/**
	 * The file.
	 */
	private final File accessListTclFile;
	
	/**
	 * The InputStream to close if necessary.
	 */
	private InputStream accessListTclInputStream = null;
	
	/**
	 * Creates a new instance of {@link AccessListParser}.
	 * @param accessListTcl The input.
	 */
	public AccessListParser(String accessListTcl) {
		// The file stays null, so getLineIterator reads this string; an empty string with no file
		// makes it throw "No AccessList input provided".
		super();
		this.accessListTcl = accessListTcl;
		this.accessListTclFile = null;
	}
	
	/**
	 * Creates a new instance of {@link AccessListParser}.
	 * @param accessListTclFile The input.
	 */
	public AccessListParser(File accessListTclFile) {
		// The string stays null, so getLineIterator takes the file branch once it has checked that
		// the file exists.
		super();
		this.accessListTclFile = accessListTclFile;
		this.accessListTcl = null;
	}
	
	/**
	 * Parses each line of the tcl input.
	 * @return The parsed access lists.
	 * @throws Exception When the input is missing or parsing errors occurred.
	 */
	public Iterable<AccessList> parse() throws Exception {
		// Called before the try, so a missing input or missing file throws before any iterator
		// exists that would need closing.
		final LineIterator lineIterator = getLineIterator();
		final ImmutableList.Builder<AccessList> ret = ImmutableList.builder();
		
		final List<String> errors = Lists.newArrayList();
		int lineNumber = 0;
		try {
		while(lineIterator.hasNext()){
			final String line = lineIterator.next();
			lineNumber ++;
			final SimpleTclTreeParser nextLine = new SimpleTclTreeParser(line);
			// 1. First we check if we have an error
			final ParseException error;
			// A line that fails to parse or yields no node is recorded and skipped, and the loop
			// goes on so that every bad line is reported in one run.
			if((error = nextLine.getError())!=null){
				errors.add("Line parse exception " + lineNumber + " with message " + error.getMessage() + " (line='" + line+ "')");
			}else if(!nextLine.hasNext()){
				errors.add("Empty line " + lineNumber + " (line='" + line+ "')");
			}else {
				final TclNode oneLine = nextLine.next();
				String id = null; 
				String name = null;
				final List<String> accesses = Lists.newArrayList();
				final List<String> accessPathNames = Lists.newArrayList();
				// Columns are matched by child index: children past index 3 fall to default and
				// are ignored, and a line with fewer children leaves the missing fields null or
				// empty.
				for (int i = 0; i < oneLine.getChildren().size(); i++) {
					final TclNode child = oneLine.getChildren().get(i);
					switch (i) {
					case COLUMN_ID:
						// Only the first grandchild is taken as the id; an empty column is
						// recorded here, and the id check after the loop will add another error
						// for the same line.
						if (CollectionUtils.isEmpty(child.getChildren()))
							errors.add("No ID found in line " + lineNumber + " (line=" + line + "')");
						else
							id=child.getChildren().get(0).getData();
						break;
					case COLUMN__NAME:
						if (CollectionUtils.isEmpty(child.getChildren()))
							errors.add("No NAME found in line " + lineNumber + " (line=" + line + "')");
						else
							name=child.getChildren().get(0).getData();
						break;
					case COLUMN_ACCESS:
						// Every grandchild is copied in order, so accesses and path names line up
						// by index; two accesses with two path names give two pairs.
						if (CollectionUtils.isNotEmpty(child.getChildren()))
							Iterables.addAll(accesses, Iterables.transform(child.getChildren(), new Function<TclNode, String>() {
								public String apply(TclNode input) {
									return input.getData();
								}
							}));
						break;
					case COLUMN_ACCESS_PATH:
						if (CollectionUtils.isNotEmpty(child.getChildren()))
							Iterables.addAll(accessPathNames, Iterables.transform(child.getChildren(), new Function<TclNode, String>() {
								public String apply(TclNode input) {
									return input.getData();
								}
							}));
						break;
					default:
						break;
					}
				}// end of loop over line
				
				// Checked before id and name, so a line failing both checks reports only the
				// mismatch; one access with two path names lands here.
				if (accesses.size() != accessPathNames.size()) {
					errors.add("At line " + lineNumber + " accesses and accesses paths do not match (line='" + line+ "')");
				} else if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
					errors.add("At line " + lineNumber + " no id nor name candidate");
				} else {
					final String idf     = id;
					final String namef   = name;
					final ImmutableList.Builder<AccessPath> accessesBuilder = ImmutableList.builder();
					for (int i = 0; i < accesses.size(); i++) {
						final String access = accesses.get(i);
						// A pair whose access or path name is empty is skipped without an error,
						// so the line's AccessList can hold fewer paths than columns.
						if(StringUtils.isNotEmpty(access) && StringUtils.isNotEmpty(accessPathNames.get(i))){
                            SecurityPath path = null;
                            // Exact, case-sensitive match against the enum constant names.
                            for (SecurityPath candidate : SecurityPath.values()) {
                                if (candidate.name().equals(accessPathNames.get(i))) {
                                    path = candidate;
                                    break;
                                }
                            }
                            // The pair is still added with a null path, but the error added here
                            // makes parse throw, so this list is never returned.
                            if (path == null) {
                                errors.add("No security path found for value '" + accessPathNames.get(i) + "'");
                            }
                            final SecurityPath pathfinal = path;
							accessesBuilder.add(new AccessPath() {
								@Override
								public SecurityPath getPath() {
									return pathfinal;
								}

								@Override
								public String getAccess() {
									return access;
								}
							});
						}
					}
					// Built once per line and captured by the anonymous AccessList, which returns
					// the same immutable list on every call.
					final ImmutableList<AccessPath> accessesf = accessesBuilder.build();
					ret.add(new AccessList(){

						@Override
						public String getName() {
							return namef;
						}

						@Override
						public String getId() {
							return idf;
						}

						@Override
						public Iterable<AccessPath> getAccess() {
							return accessesf;
						}
						
					});
				}
			}
		}
		
		} finally {
			// Runs even when parsing throws; closing the iterator closes its reader and with it
			// any file stream opened by getLineIterator.
			LineIterator.closeQuietly(lineIterator);
		}
		
		//At the end of the loop let's throw an exception if I have errors
		if(CollectionUtils.isNotEmpty(errors)){
			for (String s : errors){
				logger.error("Error while parsing AccessList '{}'", new Object[]{s});
			}
			throw new Exception("Parsing errors occured while parsing AccessLists, see logs for details");
		}
		
		return ret.build(); 
	}
	
	/**
	 * Gets a line iterator over the input.
	 * @return The line iterator.
	 * @throws Exception The exception occured.
	 */
	private LineIterator getLineIterator() throws Exception{
		LineIterator lineIterator = null;
		// The constructors set only one source, so at most one of these branches can supply input.
		if(StringUtils.isEmpty(accessListTcl) && accessListTclFile==null){
			throw new Exception("No AccessList input provided");
		}else if(accessListTclFile!=null && !accessListTclFile.exists()){
			throw new Exception("AccessList tcl file result '" + accessListTclFile + "' does not exist");
		}else if(StringUtils.isEmpty(accessListTcl)){
			// The stream is kept in a field, and the reader decodes it with the platform default
			// charset because none is given.
			accessListTclInputStream = new FileInputStream(accessListTclFile);
			lineIterator = new LineIterator(new InputStreamReader(accessListTclInputStream));
		}else{
			lineIterator = new LineIterator(new StringReader(accessListTcl));
		}
		return lineIterator;
	}

	/**
	 * Parses a sample file and logs the access lists found.
	 * @param args Unused.
	 * @throws Exception When parsing fails.
	 */
	public static void main(String[] args) throws Exception{
		// Sets up INFO logging, then parses one local file and logs each list with its accesses
		// formatted as {access, path}.
		new LogConfigurationHelper(new LogConfig("INFO", "logs", "test.log", true)).configure();
		final File f = new File("/data/homes/jdoe/INCIDENTS/CUSTOMER/SECURITY/access.tcl");
		for (final AccessList al : new AccessListParser(f).parse()) {
			logger.info("Access list id='{}', name='{}', accesses=[{}]",
					new Object[]{
						al.getId(),
						al.getName(),
						Joiner.on(", ").join(Iterables.transform(al.getAccess(), new Function<AccessPath, String>() {
							public String apply(AccessPath input) {
								return new StringBuilder("{").append(input.getAccess()).append(", ").append(input.getPath()).append("}").toString();
							}
						}))});
		}
	}
	
}
