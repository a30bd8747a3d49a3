/*
 * Shared static base that builds a UserSecurityHolder from a login and the lists of assignments,
 * access contexts and project tokens. It also supplies the MQL text and arguments subclasses use
 * to read a person's assignments. It parses raw user-context strings as well, and holds no state.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.papi.enovia.commons.utils.Triplet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SecurityTokenHelper {
	/**
	 * Passed as the dump separator of the assignment query and used by subclasses to split that
	 * query's output.
	 */
	protected static final String CS_SELECT_DELIMITER = new String("||");
	
	private static final String SECURITY_TOKEN_AUTHENTICATED_USER_PREFIX = "AuthenticatedUser/";
	
	protected SecurityTokenHelper() {
		super();
	}

	/**
	 * Adds five fixed tokens for the login and for public, then "Access/" and "FilteredAccess/"
	 * tokens per assignment while recording it, then the two other lists as given. Example: login
	 * "creator" with assignment "R1" adds AuthenticatedUser/creator, Access/creator,
	 * FilteredAccess/creator, Access/public, FilteredAccess/public, Access/R1 and
	 * FilteredAccess/R1.
	 */
	public static final UserSecurityHolder getSecurityTokensFromUserAssignments(final String login, final Iterable<String> assignments, final Iterable<String> securityV2Tokens, final Iterable<String> projectSecurityTokens) {
		// ==================================================
		// Add all tokens from assignments
		// ==================================================
		UserSecurityHolder helper = new UserSecurityHolder();
		helper.addSecurityToken(SECURITY_TOKEN_AUTHENTICATED_USER_PREFIX + login);
		helper.addSecurityToken("Access/" + login);
		helper.addSecurityToken("FilteredAccess/" + login);
		helper.addSecurityToken("Access/public");
		helper.addSecurityToken("FilteredAccess/public");
		for(String assignment : assignments) {
			helper.addSecurityToken("Access/" + assignment);
			helper.addSecurityToken("FilteredAccess/" + assignment);
			helper.addAssignment(assignment);
		}
		// ==================================================
		// Add all tokens from V2 security context
		// ==================================================
		helper.addSecurityV2Contexts(securityV2Tokens);
		// ==================================================
		// Add all tokens from project security
		// ==================================================
		helper.addProjectSecurityTokens(projectSecurityTokens);

		return helper;
	}
	
	protected static final String getMQLCommand() {
		return "print person $1 select $2 dump $3;";
	}
	
	protected static final List<String> getMQLCommandArguments(String login) {
		// Order must match $1, $2 and $3 of getMQLCommand.
		return Lists.newArrayList(login, "assignment.ancestor", CS_SELECT_DELIMITER);
	}
	
	/**
	 * @param userContext raw user context, starting with "context"
	 * @return the login/vault/tenant
	 */
	public static Triplet<String, String, String> parseLoginVaultTenantFromUserContext(final String userContext) {
		// Removes every "context " occurrence and splits on spaces, with runs merged. It requires
		// an even count, pairs keys with values and reads only person, vault and tenant, each
		// defaulting to "". The bare string "context" leaves one field and throws, and null falls
		// to the else branch and throws.
		if (StringUtils.startsWith(userContext, "context")) {
			String login = "";
			String vault = "";
			String tenant = "";

			final String sub = StringUtils.remove(userContext, "context ");
			final String[] fields = StringUtils.split(sub, " ");
			if (fields.length % 2 != 0) {
				throw new IllegalArgumentException("Unparsable user context '" + userContext
						+ "' does not contain a multiple of 2 element");
			} else {
				final Map<String, String> tuples = Maps.newHashMap();
				for(int i = 0; i < fields.length; i++) {
					if (i % 2 == 0) {
						// A repeated key keeps its last value.
						tuples.put(fields[i], fields[i + 1]);
					}
				}
				if (tuples.containsKey("person")) {
					login = tuples.get("person");
				}
				if (tuples.containsKey("vault")) {
					vault = tuples.get("vault");
				}
				if (tuples.containsKey("tenant")) {
					tenant = tuples.get("tenant");
				}
			}
			return Triplet.of(login, vault, tenant);
		} else {
			throw new IllegalArgumentException("Unparsable user context '" + userContext
					+ "' does not start with 'context'");
		}
	}

	/**
	 * Prints login "creator", vault "ADMINISTRATION" and an empty tenant.
	 */
	public static void main(String[] args) {
		Triplet<String, String, String> roleAndUser = parseLoginVaultTenantFromUserContext("context vault ADMINISTRATION person creator");
		System.out.println("Login : '" + roleAndUser.getValue0() + "'");
		System.out.println("Vault : '" + roleAndUser.getValue1() + "'");
		System.out.println("Tenant : '" + roleAndUser.getValue2() + "'");
	}
}
