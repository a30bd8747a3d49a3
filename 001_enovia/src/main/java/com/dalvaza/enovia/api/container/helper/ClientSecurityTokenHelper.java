/*
 * Resolves the security tokens of a person by running MQL queries through a Client and folding the
 * results into a UserSecurityHolder. getSecurityTokens is the entry point. It makes separate round
 * trips for the person's assignments, for the "dump context;" access entries (only on servers
 * after V6R2015) and for the projects of each assigned role. It then hands all three lists to the
 * shared builder in SecurityTokenHelper. Access entries are normalised by reformatACL and widened
 * by combinatorial into every variant where fields may read "any", and query failures surface as
 * IllegalStateException.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommandBuilder;
import com.dalvaza.enovia.api.container.MQLCommandResult;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.LineReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ClientSecurityTokenHelper extends SecurityTokenHelper {
	/**
	 * Wildcard value that combinatorial offers for every field and that FormattedACL stores for
	 * '*', '?' and '@'.
	 */
	private static final String ANY = "any";
	/**
	 * Used both to split an access entry into fields and to join the combinations built from it.
	 */
	private static final char SEPARATOR = '|';
	/**
	 * Exact length the fourth field of an access entry must have to be split into one entry per
	 * character; any other length drops that field.
	 */
	private static final int LOGIN_CATEGORY_MATURITY_LENGTH = 3;

	/**
	 * Runs the inherited "print person $1 select $2 dump $3;" query with the login,
	 * "assignment.ancestor" and CS_SELECT_DELIMITER. It returns every value of the output in
	 * order, with duplicates kept. Throws IllegalStateException when the command cannot be run,
	 * yields no result or reports an error.
	 */
	public static List<String> getUserAssignments(Client client, String login) throws IOException {
		// ==================================================
		// Get assignments
		// ==================================================
		String mql = getMQLCommand();
		
		RunMQLCommandBuilder crb = new RunMQLCommandBuilder();
		crb.withMQL(mql);
		crb.withArguments(getMQLCommandArguments(login));
		
		CommandResult r;
		try {
			r = client.run(crb.build());
		} catch (Exception e1) {
			throw new IllegalStateException("Failed to get MQL command runner", e1);
		}
		try {
			// The exception for an empty result is caught by the surrounding catch and rethrown
			// wrapped as "Failed to get MQL command result".
			if (!r.hasNext()) {
				throw new IllegalStateException("Canno execute MQL command '" + mql + "' with variables '" + login + "'");
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed to get MQL command result", e);
		}
		
		MQLCommandResult res;
		try {
			// A result of another type raises ClassCastException, which the catch turns into
			// IllegalStateException.
			res = (MQLCommandResult) r.next();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to get MQL command result value", e);
		}
		if (res.isError()) {
			throw new IllegalStateException("Canno execute MQL command '" + mql + "' with variables '" + login + "' with error : " + res.getErrorMessage());
		}
		
		List<String> licenses = Lists.newArrayList();
		try (Reader response = res.getData()) {
			LineReader lines = new LineReader(res.getData());
			String line = lines.readLine();
			while (line != null) {
				if (StringUtils.isNotEmpty(line)) {
					// StringUtils.split treats each delimiter character as a separator and merges
					// adjacent ones, so "a||b|c" yields a, b and c, never an empty piece.
					for (String sub : StringUtils.split(line, CS_SELECT_DELIMITER)) {
						if (sub.length() != 0) {
							licenses.add(sub);
						}
					}
				}
				line = lines.readLine();
			}
		}
		return licenses;
	}
	
	/**
	 * The three lookups run one after another on the same client, and a failure in any of them
	 * aborts the whole call; vault and location are only used for the context dump.
	 */
	public static UserSecurityHolder getSecurityTokens(Client client, String login, String vault, String location)
			throws IOException {
		// ==================================================
		// Get assignments
		// ==================================================
		List<String> assignments = getUserAssignments(client, login);
		// ==================================================
		// Get security V2
		// ==================================================
		List<String> v2tokens = Lists.newArrayList(); // TODO : compute that

		final List<String> securityV2Context = getSecurityContextV2(client, login, vault, location);

		// ==================================================
		// Get project security tokens
		// ==================================================
		List<String> projectTokens = Lists.newArrayList();

		final List<String> projectSecurityTokens = getProjectSecurityTokens(client, login);

		return getSecurityTokensFromUserAssignments(login, assignments, securityV2Context, projectSecurityTokens);
	}

	/**
	 * For each line of the person's assignment dump that contains '=', takes the trimmed text
	 * between the first and second '=' as a role name. It then queries that role's project and
	 * collects values the same way. One extra query runs per such line, results are concatenated
	 * in order and duplicates are kept; for example, a line "x = R1" queries role R1.
	 */
	private static List<String> getProjectSecurityTokens(Client client, String login)
			throws IOException {
		List<String> tokens = Lists.newArrayList();
		try (Reader assignments = execMQLCommandWithArg(client, "print person $1 select assignment;", login)
				.getData()) {
			LineReader lines = new LineReader(assignments);
			String line = lines.readLine();
			while (line != null) {
				if (StringUtils.isNotEmpty(line) && line.contains("=")) {
					final String roleName = line.split("=")[1].trim();
					try (Reader projectName = execMQLCommandWithArg(client, "list role $1 select project;", roleName).getData()) {
						LineReader projects = new LineReader(projectName);
						String project = projects.readLine();
						while (project != null) {
							if (StringUtils.isNotEmpty(project) && project.contains("=")) {
								tokens.add(project.split("=")[1].trim());
							}
							project = projects.readLine();
						}
					}
				}
				line = lines.readLine();
			}
		}
		return tokens;
	}
	
	/**
	 * Returns an empty list unless the server version is strictly after V6R2015 (V6R2015x already
	 * counts). Otherwise it runs "dump context;". For each line containing "mxEntry<~>(" it takes
	 * the text up to the last ')' on that line, splits it on commas and adds every combination
	 * built from each entry. A marker line with no later ')' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private final static List<String> getSecurityContextV2(Client client, String login, String vault,
			String location) throws IOException {
		final boolean isAfterV6R2015 = client.getEnoviaVersion().isAfter(EnoviaVersions.V6R2015);
		final ImmutableList.Builder<String> result = ImmutableList.builder();
		if (isAfterV6R2015) {
			// We need to call the "dump context;" statement which is available
			// only after V6R2015
			CommandResult r;
			try {
				// Built with the constructor so that login, vault and location travel with the
				// statement; both trailing flags are passed as false.
				r = client.run(new RunMQLCommand("dump context;", Collections.emptyList(), login, vault, location, false, false));
			} catch (Exception e) {
				throw new IllegalStateException("Failed to get MQL command runner", e);
			}
			try {
				if (!r.hasNext()) {
					throw new IllegalStateException("Canno execute MQL command 'dump context;' with variables '" + login + "'");
				}
			} catch (Exception e) {
				throw new IllegalStateException("Failed to get MQL command result", e);
			}
			
			MQLCommandResult res;
			try {
				res = (MQLCommandResult) r.next();
			} catch (Exception e) {
				throw new IllegalStateException("Failed to get MQL command result value", e);
			}
			if (res.isError()) {
				throw new IllegalStateException("Canno execute MQL command 'dump context;' with variables '" + login + "' with error : " + res.getErrorMessage());
			}
			try (Reader acls = res.getData()) {
				LineReader reader = new LineReader(acls);
				String currentLine = reader.readLine();
			    while (currentLine != null) {
			    	  if (StringUtils.isNotEmpty(currentLine)) {
				    	  final int index = currentLine.indexOf("mxEntry<~>(");
				    	  if (index >= 0) {
				    		  String aclDefinitions = currentLine.substring(index + "mxEntry<~>(".length(), currentLine.lastIndexOf(')'));
				    		  for(String acl : Splitter.on(',').split(aclDefinitions)) {
				    			  	// Explodes each definition into every combination where
				    			  	// any of its fields may also be replaced by "any"
		                            final Set<String> aclV2s = combinatorial(reformatACL(acl).iterator());
				    			  	result.addAll(aclV2s);
				    		  }
				    	  }
			    	  }
		    		  currentLine = reader.readLine();
			    }
			}
		}
		return result.build();
	}
	
	/**
	 * Lower-cases the entry, splits it on '|' and adds each field in order. The fourth field is
	 * the exception: it is exploded into its three characters when it has exactly that length and
	 * dropped otherwise. Example: "A|B|C|X*Z" gives [a, b, c, x, any, z], while a fourth field
	 * "XZ" gives [a, b, c].
	 */
	private final static FormattedACL reformatACL(String line) {
        int i = 0;
        final String val = line.toLowerCase();
        final FormattedACL result = new FormattedACL();
        for(String s : Splitter.on(SEPARATOR).split(val)) {
            // The counter is 1-based, so case 4 is the fourth field.
            i++;
            switch(i) {
                case 4: // Split into one entry per character
                    if (s.length() == LOGIN_CATEGORY_MATURITY_LENGTH) {
                        result.add(s.charAt(0));
                        result.add(s.charAt(1));
                        result.add(s.charAt(2));
                    }
                    break;
                default:
                    result.add(s);
                    break;
            }
           
        }
        return result;
    }
	
	/**
	 * Recursively builds, from the last field back to the first, every '|'-joined string in which
	 * each field is either its value or "any". With n fields this gives up to 2^n strings, and an
	 * empty iterator gives an empty set. Example: [a, b] first yields the tail set {any, b}, then
	 * {a|any, a|b, any|any, any|b}.
	 */
	private static Set<String> combinatorial(Iterator<String> it) {
        if (!it.hasNext()) {
            return Collections.emptySet();
        }
        final String l = it.next();
        final Set<String> t = combinatorial(it);
        final Set<String> m = Sets.newTreeSet();
        // m holds "any" plus the field value; a value already equal to "any" collapses to one
        // entry because m is a set.
        if (ANY != l) {
            m.add(ANY);
        }
        m.add(l);
        // The last field has no tail, so its own options are returned directly.
        if (t.isEmpty()) {
            return m;
        }
        final Set<String> combinations = Sets.newTreeSet();
        for(String n: t) {
            for(String o : m) {
                combinations.add(o + SEPARATOR + n);
            }
        }
        return combinations;
	}

	////////////////////////////////////////////////////////////
	///
	/// INTERNS
	///
	////////////////////////////////////////////////////////////

	private static final class FormattedACL extends ArrayList<String> {

		
		/**
		 * The capacity only pre-sizes the list; it sets no limit on the number of fields.
		 */
		public FormattedACL() {
			super(7);
		}

		@Override
		public int hashCode() {
			return HashUtils.hashCode(this);
		}

		@Override
		public boolean equals(Object o) {
			// Equality is element by element and only against another FormattedACL, so a plain
			// list with the same contents is not equal.
			return o == this || (o instanceof FormattedACL && Iterables.elementsEqual(this, FormattedACL.class.cast(o)));
		}

		/**
		 * Stores ANY for the wildcard characters and any other character as a one-character
		 * string.
		 */
		public boolean add(char s) {
			switch(s) {
			case '*':
			case '?':
			case '@':
				return super.add(ANY);
			default:
				return super.add(Character.toString(s));
			}
		}
		
		@Override
		public boolean add(String s) {
			// Routing one-character strings through add(char) makes a lone "*" field become "any",
			// just like a wildcard inside the exploded fourth field.
			if (s.length() == 1) {
				return this.add(s.charAt(0));
			} else {
				return super.add(s);
			}
		}
		
	}

	/**
	 * Runs a statement with one argument and returns its first result. The caller owns and closes
	 * the returned data Reader, as both callers do with try-with-resources. Failures raise
	 * IllegalStateException, with the same wrapping as in getUserAssignments.
	 */
	private static MQLCommandResult execMQLCommandWithArg(Client client, String mql, String arg) {
		
		RunMQLCommandBuilder crb = new RunMQLCommandBuilder();
		crb.withMQL(mql);
		crb.withArguments(Lists.newArrayList(arg));
		
		CommandResult r;
		try {
			r = client.run(crb.build());
		} catch (Exception e1) {
			throw new IllegalStateException("Failed to get MQL command runner", e1);
		}
		try {
			if (!r.hasNext()) {
				throw new IllegalStateException("Canno execute MQL command '" + mql + "' with variables '" + arg + "'");
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed to get MQL command result", e);
		}
		
		MQLCommandResult res;
		try {
			res = (MQLCommandResult) r.next();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to get MQL command result value", e);
		}
		if (res.isError()) {
			throw new IllegalStateException("Canno execute MQL command '" + mql + "' with variables '" + arg + "' with error : " + res.getErrorMessage());
		}
		
		return res;
	}
}
