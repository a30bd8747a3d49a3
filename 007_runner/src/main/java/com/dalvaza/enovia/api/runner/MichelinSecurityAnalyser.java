/*
 * Loads policies and access lists into maps keyed by name, then reads one business object per line
 * from a Tcl-list file. For each object it resolves the named policies and collects the security
 * paths of every access entry in its IOV and DOV access lists. Each object is written as a text
 * block to the output file. Objects with any "maybe" path are then checked: their state-specific
 * filters are tested for relationship traversal or "program[" calls, and summary counts are
 * logged. parseBos reads and validates the whole file before any output, and BO recomputes its
 * filters from its policies and states on each call.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.security.AccessList;
import com.dalvaza.enovia.api.security.AccessListParser;
import com.dalvaza.enovia.api.security.AccessPath;
import com.dalvaza.enovia.api.security.Policy;
import com.dalvaza.enovia.api.security.PolicyAccessClause;
import com.dalvaza.enovia.api.security.PolicyParser;
import com.dalvaza.enovia.api.security.PolicyPredicate;
import com.dalvaza.enovia.api.security.PolicyStateClause;
import com.dalvaza.enovia.api.security.SecurityPath;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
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
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * Goes through the policy filters applying to business objects with "maybe" access and reports
 * whether they explore relationships or call programs.
 * 
 * This script produces a list of BO with following information for each business object : 
 * 	- ID
 * 	- IOV (ACCESS)
 * 	- DOV (ACCESS)
 * 	- list of access paths
 * 	- state
 * 	- policies
 *  - filter[path].state[policy]
 */
public class MichelinSecurityAnalyser {
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(MichelinSecurityAnalyser.class);
	
	/**
	 * Found anywhere in a filter, this matches a to/from step, a bracketed name, then a second
	 * .to/.from step. For example "to[VPLMrel/PLMConnection/V_Owner].from" matches, while a lone
	 * "from[x].attribute" does not.
	 */
	private static final Pattern REL_EXPLORE_FILTER_PATTERN = Pattern.compile("(to|To|TO|from|From|FROM)(\\[[A-Za-z0-9\\/\\|\\s\\\"\\'_]+\\])\\.(to|To|TO|from|From|FROM)");
	/**
	 * Zero-based positions of the columns among the children of each line's top-level Tcl node;
	 * children at positions 0 to 2 and above 7 are read but ignored.
	 */
	private static final int COLUMN_BUS_ID = 3;
	private static final int COLUMN_BUS_POLICY = 4;
	private static final int COLUMN_BUS_IOV = 5;
	private static final int COLUMN_BUS_DOV = 6;
	private static final int COLUMN_BUS_STATE = 7;
	
	public static void main(String[] args) throws Exception {
		// Prints MATCH only if the pattern finds the sample expression, so the console shows at
		// start-up whether the regex accepts a to[...].from filter.
		if (REL_EXPLORE_FILTER_PATTERN.matcher("(to[VPLMrel/PLMConnection/V_Owner].from.current.access[lock] == TRUE)").find()) {
			System.out.println("MATCH");
		}
		new LogConfigurationHelper(new LogConfig("INFO", "logs", "boSecu.log", true)).configure();
		
		File policyFile = new File("/data/homes/jdoe/INCIDENTS/ACME/SECURITY/policy.txt");
		File busFile    = new File("/data/homes/jdoe/INCIDENTS/ACME/SECURITY/bos.tcl");
		File aclFile    = new File("/data/homes/jdoe/INCIDENTS/ACME/SECURITY/access.tcl");
		File boOutFile  = new File("/data/homes/jdoe/INCIDENTS/ACME/SECURITY/boOut.txt");
		
		// Grouping by name yields an Iterable per name, so every policy parsed under one name is
		// later added for an object that names it.
		Map<String, Iterable<Policy>> policies = MapHelper.indexIterable(new PolicyParser(policyFile).parse(), new Function<Policy, String>() {
			@Override
			public String apply(Policy input) {
				return input.getName();
			}
		});
		
		Map<String, Iterable<AccessList>> acls = MapHelper.indexIterable(new AccessListParser(aclFile).parse(), new Function<AccessList, String>() {
			@Override
			public String apply(AccessList input) {
				return input.getName();
			}
		});
		
		// new FileOutputStream truncates the output first. Because parseBos reads the whole bus
		// file before the loop prints anything, a malformed line throws and leaves the output
		// empty.
		FileOutputStream fos = new FileOutputStream(boOutFile);
		try {
				
		LoggerWrapper reporter = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(MichelinSecurityAnalyser.class);
		
		// boWithPrograms counts filters containing "program[", not objects, so one object with two
		// such filters adds 2. boWithoutRel counts maybe objects with neither kind of filter.
		int boCount = 0;
		int boWithPrograms = 0;
		int boWithoutRel = 0;
		for(BO bo : parseBos(busFile, policies, acls)) {
			printBo(fos, bo);
			boCount++;
			// Objects without a maybe path are only printed, never classified or counted beyond
			// boCount.
			if (bo.isMayBe()) {
				if (Iterables.isEmpty(bo.getMatchingFilters())) {
					reporter.error("BO '{}' is maybe with no filters", bo.getId());
				}
				List<String> relFilters = Lists.newArrayList();
				for(String filter : bo.getMatchingFilters()) {
					// A "program[" filter also counts as relationship-related here, so an object
					// whose only filter calls a program is not reported as lacking a relationship
					// filter.
					if (REL_EXPLORE_FILTER_PATTERN.matcher(filter).find() || StringUtils.contains(filter, "program[")) {
						relFilters.add(filter);
					}
					if (StringUtils.contains(filter, "program[")) {
						boWithPrograms++;
					}
				}
				if (CollectionUtils.isEmpty(relFilters)) {
					reporter.error("BO '{}' has no relationship filter : '{}'", bo.getId(), Joiner.on("', '").join(bo.getMatchingFilters()) );
					boWithoutRel++;
				}
			}
		}
		reporter.info("Found {} bos, among them {} have no program no rel and {} have programs", boCount, boWithoutRel, boWithPrograms);
		
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Builds one block per object: a separator line, then indented lines of values joined as 'a',
	 * 'b'. Each filter line's containsRel flag uses only the regex, not the "program[" test.
	 * getBytes uses the platform default charset.
	 */
	private static final void printBo(OutputStream out, BO bo) throws IOException {
		StringBuilder builder = new StringBuilder("___________________________________________________________________\n");
		builder.append("BO id='").append(bo.getId()).append("'\n");
		builder.append("\t\t- access.path='").append(Joiner.on("', '").join(bo.securityPaths)).append("'\n");
		builder.append("\t\t- dovs='").append(Joiner.on("', '").join(bo.getDovs())).append("'\n");
		builder.append("\t\t- iovs='").append(Joiner.on("', '").join(bo.getIovs())).append("'\n");
		builder.append("\t\t- states='").append(Joiner.on("', '").join(bo.getStates())).append("'\n");
		builder.append("\t\t- policies='").append(Joiner.on("', '").join(Iterables.transform(bo.getPolicies(), POLICY_TO_STRING))).append("'\n");
		builder.append("\t\t- filters : \n");
		for(String filter : bo.getMatchingFilters()) {
			builder.append("\t\t\t* '").append(filter).append("' containsRel=").append(REL_EXPLORE_FILTER_PATTERN.matcher(filter).find()).append("\n");
		}
		out.write(builder.toString().getBytes());
	}
	
	private static final Function<Policy, String> POLICY_TO_STRING = new Function<Policy, String>() {
		@Override
		public String apply(Policy input) {
			return input.getName();
		}
	};
	
	/**
	 * Each line must parse as a Tcl tree whose first node holds the columns; each column's own
	 * children are its values. A parse error, an empty line, a missing ID or an unknown policy
	 * name throws with a 1-based line number and stops the whole parse. IOV or DOV names missing
	 * from the access-list map are only logged. For example, a node whose child 3 is {B1} and
	 * child 4 is {P} gives id B1 and every policy named P.
	 */
	private static final Iterable<BO> parseBos(File busFile, Map<String, Iterable<Policy>> policiesByName, Map<String, Iterable<AccessList>> acls) throws Exception{
		Builder<BO> builder = ImmutableList.builder();
		LineIterator lineIt = new LineIterator(new InputStreamReader(new FileInputStream(busFile)));
		try {
		int counter = 0;
		while(lineIt.hasNext()) {
			counter++;
			SimpleTclTreeParser p = new SimpleTclTreeParser(lineIt.next());
			if (p.getError() != null) {
				throw new Exception("Malformed line " + counter, p.getError());
			}
			if (!p.hasNext()) {
				throw new Exception("Line " + counter + " is empty");
			}
			
			TclNode node = p.next();
			List<String> ids = Lists.newArrayList(); 
			List<String> iovs = Lists.newArrayList();
			List<String> dovs = Lists.newArrayList();
			List<String> policyNames = Lists.newArrayList(); 
			List<String> states = Lists.newArrayList();
					
			// Positions are matched by index, so a line with fewer than 8 columns simply leaves
			// the later lists empty.
			for(int childIndex = 0; childIndex < node.getChildren().size(); childIndex++) {
				TclNode child = node.getChildren().get(childIndex);
				switch(childIndex) {
					case COLUMN_BUS_ID:
						Iterables.addAll(ids, Iterables.transform(child.getChildren(), TCL_NODE_2_STRING));
						break;
					case COLUMN_BUS_IOV:
						Iterables.addAll(iovs, Iterables.transform(child.getChildren(), TCL_NODE_2_STRING));
						break;
					case COLUMN_BUS_DOV:
						Iterables.addAll(dovs, Iterables.transform(child.getChildren(), TCL_NODE_2_STRING));
						break;
					case COLUMN_BUS_POLICY:
						Iterables.addAll(policyNames, Iterables.transform(child.getChildren(), TCL_NODE_2_STRING));
						break;
					case COLUMN_BUS_STATE:
						Iterables.addAll(states, Iterables.transform(child.getChildren(), TCL_NODE_2_STRING));
						break;
				}
			}
			
			// An ID column that is absent or has no children leaves ids empty.
			if (Iterables.isEmpty(ids)) {
				throw new Exception("No ID found for bus at line " + counter);
			}
			Builder<Policy> policyBuilder = ImmutableList.builder();
			for(String policyName : policyNames) {
				if (!policiesByName.containsKey(policyName)) {
					throw new Exception("At line " + counter + " unknown policy name '" + policyName + "'");
				}
				policyBuilder.addAll(policiesByName.get(policyName));
			}
			
			//calculate paths
			Builder<SecurityPath> pathsBuilder = ImmutableList.builder();
			// Empty names are skipped without logging. Every access entry's path is added, with
			// duplicates kept, so the same path can appear once per matching entry.
			for(String iov : iovs) {
				if (StringUtils.isNotEmpty(iov)) {
					if (!acls.containsKey(iov)) {
						logger.error("At line " + counter + " cannot find iov '" + iov + "' in AccessList cache");
					} else {
						for(AccessList acl : acls.get(iov)) {
							for(AccessPath p2 : (Iterable<AccessPath>) (Iterable) acl.getAccess()) {
								pathsBuilder.add(p2.getPath());
							}
						}
					}
				}
			}
			
			// DOV names are looked up the same way; a name absent from the map is logged and
			// contributes no paths.
			for(String dov : dovs) {
				if (StringUtils.isNotEmpty(dov)) {
					if (!acls.containsKey(dov)) {
						logger.error("At line " + counter + " cannot find iov '" + dov + "' in AccessList cache");
					} else {
						for(AccessList acl : acls.get(dov)) {
							for(AccessPath p2 : (Iterable<AccessPath>) (Iterable) acl.getAccess()) {
								pathsBuilder.add(p2.getPath());
							}
						}
					}
				}
			}
			
			// Only the first ID value is kept when the column holds several.
			String id = Iterables.getFirst(ids, null);
			ImmutableList<Policy> policies = policyBuilder.build();
			ImmutableList<SecurityPath> paths = pathsBuilder.build();
			BO bo = new BO(id, iovs, dovs, policies, states, paths);
			builder.add(bo);
		}
		} finally {
			lineIt.close();
		}
		return builder.build();
	}
	
	private static final Function<TclNode, String> TCL_NODE_2_STRING = new Function<TclNode, String>() {

		@Override
		public String apply(TclNode input) {
			return input.getData();
		}
	};
	
	/**
	 * Holds one parsed object; parseBos passes mutable lists for ids-derived strings and immutable
	 * lists for policies and paths, and nothing here copies them.
	 */
	private static class BO {
		private final String id;
		
		private final Iterable<String> iovs; 
		
		private final Iterable<String> dovs;
		
		private final Iterable<Policy> policies;
		
		private final Iterable<String> states;
		
		private final Iterable<SecurityPath> securityPaths;
		
		public BO(String id, Iterable<String> iovs,	Iterable<String> dovs, Iterable<Policy> policies, Iterable<String> states, Iterable<SecurityPath> securityPaths) {
			this.id = id;
			this.iovs = iovs;
			this.dovs = dovs;
			this.policies = policies;
			this.states = states;
			this.securityPaths = securityPaths;
		}
		
		private String getId() {
			return id;
		}

		private Iterable<String> getIovs() {
			return iovs;
		}

		private Iterable<String> getDovs() {
			return dovs;
		}

		private Iterable<Policy> getPolicies() {
			return policies;
		}

		private Iterable<String> getStates() {
			return states;
		}
		
		/**
		 * For each policy, takes the predicates that apply to this object's states and keeps those
		 * with a filter access clause and a non-empty filter. Each is rendered as
		 * "Policy[P].state[s1|s2].filter=F", or "Policy[P].allstate.filter=F" when the clause is
		 * not state-specific. No policies gives an empty list, and the list is rebuilt on every
		 * call.
		 */
		private Iterable<String> getMatchingFilters() {
			if (policies == null || Iterables.isEmpty(policies)) {
				return Collections.emptyList();
			}
			
			Builder<String> builder = ImmutableList.builder();
			for(Policy policy : policies) {
				for(PolicyPredicate predicate : (Iterable<PolicyPredicate>) (Iterable) policy.getPredicatesByStates(states)) {
					if (predicate.getAccessClause() == PolicyAccessClause.filter && StringUtils.isNotEmpty(predicate.getFilter())) {
						StringBuilder builder2 = new StringBuilder("Policy[").append(policy.getName()).append("].");
						if (predicate.getStateClause() == PolicyStateClause.state) {
							builder2.append("state[").append(Joiner.on("|").join(predicate.getStates())).append("]");
						} else {
							builder2.append("allstate");
						}
						
						builder2.append(".filter=").append(predicate.getFilter());
						
						builder.add(builder2.toString());
					}
				}
			}
			return builder.build();
		}
		
		/**
		 * Returns true as soon as any path is one of the four maybe values; null or empty paths
		 * give false.
		 */
		private boolean isMayBe() {
			if (securityPaths == null) {
				return false;
			}
			
			for(SecurityPath sp : securityPaths) {
				if (sp == SecurityPath.maybeNo || sp == SecurityPath.maybeNoLocal || sp == SecurityPath.maybeYes || sp == SecurityPath.maybeYesLocal) {
					return true;
				}
			}
			return false;
		}
	}
}
