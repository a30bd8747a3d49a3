package com.dalvaza.enovia.api.security;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * Simple parser for the output of
 * "list policy * select allstate.publicaccess allstate.owneraccess state.publicaccess state.owneraccess
 * allstate.access state.access allstate.filter state.filter" (no dump):
 * <pre>
 * policy NAME
 *     state[STATE].publicaccess = read,show
 *     state[STATE].owneraccess = all
 *     state[STATE].access[WHO] = read,show
 *     state[STATE].filter[WHO] = EXPRESSION
 *     allstate.access[WHO] = read
 * </pre>
 * Each value line gives one predicate; a line with an empty value gives none. Accesses are comma
 * separated PolicyAccess names. An allstate predicate applies to every state the policy lists.
 */
public class PolicyParser {

	/**
	 * The logger.
	 */
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(PolicyParser.class);

	/**
	 * The header line of one policy.
	 */
	private static final String POLICY_HEADER = "policy ";

	/**
	 * state[S].clause or state[S].clause[WHO]
	 */
	private static final Pattern STATE_KEY = Pattern.compile("^state\\[(.+?)\\]\\.(publicaccess|owneraccess|access|filter)(?:\\[(.*)\\])?$");

	/**
	 * allstate.clause or allstate.clause[WHO]
	 */
	private static final Pattern ALLSTATE_KEY = Pattern.compile("^allstate\\.(publicaccess|owneraccess|access|filter)(?:\\[(.*)\\])?$");

	/**
	 * The reader, when built from one.
	 */
	private final Reader policyReader;

	/**
	 * The file, when built from one.
	 */
	private final File policyFile;

	/**
	 * Creates a new instance of {@link PolicyParser}.
	 * @param policyReader The input, read to its end by parse; the caller closes it.
	 */
	public PolicyParser(Reader policyReader) {
		super();
		this.policyReader = policyReader;
		this.policyFile = null;
	}

	/**
	 * Creates a new instance of {@link PolicyParser}.
	 * @param policyFile The input.
	 */
	public PolicyParser(File policyFile) {
		super();
		this.policyFile = policyFile;
		this.policyReader = null;
	}

	/**
	 * Parses the input.
	 * @return The parsed policies, in input order.
	 * @throws Exception When the input is missing or parsing errors occurred.
	 */
	public List<Policy> parse() throws Exception {
		if (policyReader == null && policyFile == null) {
			throw new Exception("No Policy input provided");
		} else if (policyFile != null && !policyFile.exists()) {
			throw new Exception("Policy file '" + policyFile + "' does not exist");
		}
		final Reader reader = policyReader != null ? policyReader : new InputStreamReader(new FileInputStream(policyFile));
		try {
			return parse(new LineIterator(reader));
		} finally {
			if (policyReader == null) {
				reader.close();
			}
		}
	}

	private List<Policy> parse(final LineIterator lineIterator) throws Exception {
		final ImmutableList.Builder<Policy> ret = ImmutableList.builder();
		final List<String> errors = Lists.newArrayList();
		String policyName = null;
		List<PredicateImpl> predicates = null;
		int lineNumber = 0;
		while (lineIterator.hasNext()) {
			final String line = lineIterator.next();
			lineNumber++;
			if (StringUtils.isBlank(line)) {
				continue;
			}
			if (line.startsWith(POLICY_HEADER)) {
				if (policyName != null) {
					ret.add(newPolicy(policyName, predicates));
				}
				policyName = line.substring(POLICY_HEADER.length()).trim();
				predicates = Lists.newArrayList();
				continue;
			}
			final String entry = line.trim();
			// "key = value", "key =" (empty value) or "key=value"
			int eq = entry.indexOf(" = ");
			int valueStart = eq + 3;
			if (eq < 0 && entry.endsWith(" =")) {
				eq = entry.length() - 2;
				valueStart = entry.length();
			}
			if (eq < 0) {
				eq = entry.indexOf('=');
				valueStart = eq + 1;
			}
			if (policyName == null) {
				errors.add("Line " + lineNumber + " comes before any policy header (line='" + line + "')");
				continue;
			}
			if (eq < 0) {
				errors.add("No '=' found in line " + lineNumber + " (line='" + line + "')");
				continue;
			}
			final String key = entry.substring(0, eq).trim();
			final String value = entry.substring(valueStart).trim();
			final PolicyStateClause stateClause;
			final String state;
			final String clause;
			final String who;
			Matcher m;
			if ((m = STATE_KEY.matcher(key)).matches()) {
				stateClause = PolicyStateClause.state;
				state = m.group(1);
				clause = m.group(2);
				who = m.group(3);
			} else if ((m = ALLSTATE_KEY.matcher(key)).matches()) {
				stateClause = PolicyStateClause.allstate;
				state = null;
				clause = m.group(1);
				who = m.group(2);
			} else {
				errors.add("Unknown select '" + key + "' in line " + lineNumber + " (line='" + line + "')");
				continue;
			}
			final PolicyAccessClause accessClause = PolicyAccessClause.valueOf(clause);
			// The state is recorded even when the line has no value, so allstate predicates apply to it.
			final PredicateImpl predicate = new PredicateImpl(stateClause, state, accessClause,
					StringUtils.isEmpty(who) ? Collections.<String>emptyList() : Collections.singletonList(who));
			if (StringUtils.isEmpty(value)) {
				predicate.empty = true;
			} else if (accessClause == PolicyAccessClause.filter) {
				predicate.filter = value;
			} else {
				final ImmutableList.Builder<PolicyAccess> accesses = ImmutableList.builder();
				for (String token : StringUtils.split(value, ',')) {
					final String access = token.trim();
					if (access.isEmpty()) {
						continue;
					}
					if (PolicyAccess.parseFromString(access).isPresent()) {
						accesses.add(PolicyAccess.parseFromString(access).get());
					} else {
						errors.add("Unknown access '" + access + "' in line " + lineNumber + " (line='" + line + "')");
					}
				}
				predicate.accesses = accesses.build();
			}
			predicates.add(predicate);
		}
		if (policyName != null) {
			ret.add(newPolicy(policyName, predicates));
		}

		//At the end of the loop let's throw an exception if I have errors
		if (CollectionUtils.isNotEmpty(errors)) {
			for (String s : errors) {
				logger.error("Error while parsing Policy '{}'", new Object[]{s});
			}
			throw new Exception("Parsing errors occured while parsing Policies, see logs for details");
		}
		return ret.build();
	}

	/**
	 * Builds one policy: allstate predicates get every state of the policy, and the predicates are
	 * indexed by state.
	 */
	private static Policy newPolicy(final String name, final List<PredicateImpl> parsed) {
		final Set<String> allStates = Sets.newLinkedHashSet();
		for (PredicateImpl p : parsed) {
			if (p.stateClause == PolicyStateClause.state) {
				allStates.add(p.states.get(0));
			}
		}
		final ImmutableList.Builder<PolicyPredicate> builder = ImmutableList.builder();
		final Map<String, Iterable<PolicyPredicate>> index = Maps.newHashMap();
		for (PredicateImpl p : parsed) {
			if (p.empty) {
				continue;
			}
			if (p.stateClause == PolicyStateClause.allstate) {
				p.states = ImmutableList.copyOf(allStates);
			}
			builder.add(p);
			for (String state : p.states) {
				MapHelper.appendIterable(index, state, p);
			}
		}
		final List<PolicyPredicate> predicates = builder.build();
		return new Policy() {

			@Override
			public String getName() {
				return name;
			}

			@Override
			public Iterable<PolicyPredicate> getAllPredicates() {
				return predicates;
			}

			@Override
			public Iterable<PolicyPredicate> getPredicatesByStates(Iterable<String> orderedPredicateStateNames) {
				final ImmutableList.Builder<PolicyPredicate> ret = ImmutableList.builder();
				for (String state : orderedPredicateStateNames) {
					ret.addAll(getPredicatesByState(state));
				}
				return ret.build();
			}

			@Override
			public Iterable<PolicyPredicate> getPredicatesByState(String predicateState) {
				final Iterable<PolicyPredicate> found = index.get(predicateState);
				return found == null ? Collections.<PolicyPredicate>emptyList() : ImmutableList.copyOf(found);
			}
		};
	}

	/**
	 * One parsed predicate.
	 */
	private static final class PredicateImpl implements PolicyPredicate {
		private final PolicyStateClause stateClause;
		private final PolicyAccessClause accessClause;
		private final List<String> roles;
		private List<String> states;
		private List<PolicyAccess> accesses = Collections.emptyList();
		private String filter;
		private boolean empty;

		private PredicateImpl(PolicyStateClause stateClause, String state, PolicyAccessClause accessClause, List<String> roles) {
			this.stateClause = stateClause;
			this.states = state == null ? Collections.<String>emptyList() : Collections.singletonList(state);
			this.accessClause = accessClause;
			this.roles = roles;
		}

		@Override
		public Iterable<String> getStates() {
			return states;
		}

		@Override
		public PolicyStateClause getStateClause() {
			return stateClause;
		}

		@Override
		public Iterable<String> getRoles() {
			return roles;
		}

		@Override
		public String getFilter() {
			return filter;
		}

		@Override
		public Iterable<PolicyAccess> getAccesses() {
			return accesses;
		}

		@Override
		public PolicyAccessClause getAccessClause() {
			return accessClause;
		}
	}
}
