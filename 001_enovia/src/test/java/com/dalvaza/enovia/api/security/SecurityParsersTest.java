/*
 * Tests the three security helpers against small inputs. AccessListParser turns brace-grouped
 * lines into access lists. PolicyParser reads a policy dump from a Reader. SecurityTokenHelper
 * builds a user's security tokens and splits a user context string. Each test checks a well-formed
 * parse and then inputs the parsers are expected to reject.
 */
package com.dalvaza.enovia.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.container.helper.SecurityTokenHelper;
import com.dalvaza.enovia.api.container.helper.UserSecurityHolder;
import com.dalvaza.papi.enovia.commons.utils.Triplet;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class SecurityParsersTest {

	@Test
	void accessListParserPairsAccessesWithPaths() throws Exception {
		// Each line holds four groups: id, name, accesses and paths. Accesses and paths pair up by
		// position, so "read" goes with "yes" and "read,show" goes with "maybeNoLocal". The second
		// line has empty access and path groups.
		List<AccessList> lists = ImmutableList.copyOf(new AccessListParser(
				"{{1.2.3.4} {{ACL One}} {read read,show} {yes maybeNoLocal}}\n{{5.6} {{ACL Two}} {} {}}").parse());
		assertEquals(2, lists.size());
		AccessList first = lists.get(0);
		assertEquals("1.2.3.4", first.getId());
		assertEquals("ACL One", first.getName());
		// Index 1 is the second pair, which joins the access "read,show" with the path
		// maybeNoLocal.
		AccessPath second = Iterables.get(first.getAccess(), 1);
		assertEquals("read,show", second.getAccess());
		assertEquals(SecurityPath.maybeNoLocal, second.getPath());
		// Empty access and path groups give a list with no entries rather than an error.
		assertTrue(Iterables.isEmpty(lists.get(1).getAccess()));

		// A path word that is not a SecurityPath constant is expected to fail.
		assertThrows(Exception.class, () -> new AccessListParser("{{1} {A} {read} {unknownPath}}").parse());
		// Two accesses against one path cannot be paired, and the parse is expected to throw.
		assertThrows(Exception.class, () -> new AccessListParser("{{1} {A} {read show} {yes}}").parse());
	}

	@Test
	void policyParserReadsStatesAndAllstate() throws Exception {
		// A line starting with "policy" opens a policy, and each indented line is one predicate.
		// The last policy has no predicate lines, and the allstate filter line has an empty value.
		String dump = "policy EC Part\n"
				+ "    state[Preliminary].publicaccess = read,show\n"
				+ "    state[Preliminary].access[Employee] = read,modify\n"
				+ "    state[Release].owneraccess = all\n"
				+ "    state[Release].filter[Employee] = owner == context.user\n"
				+ "    allstate.access[login] = show\n"
				+ "    allstate.filter[public] =\n"
				+ "policy Empty\n";
		List<Policy> policies = new PolicyParser(new StringReader(dump)).parse();
		assertEquals(2, policies.size());
		Policy p = policies.get(0);
		assertEquals("EC Part", p.getName());
		// Six predicate lines give five predicates. The counts per state below show that the empty
		// allstate filter is the one not kept.
		assertEquals(5, Iterables.size(p.getAllPredicates()));

		List<PolicyPredicate> preliminary = ImmutableList.copyOf(p.getPredicatesByState("Preliminary"));
		// Preliminary gets its two own lines plus the allstate access line, which applies to every
		// state.
		assertEquals(3, preliminary.size());
		PolicyPredicate access = preliminary.get(1);
		assertEquals(PolicyStateClause.state, access.getStateClause());
		assertEquals(PolicyAccessClause.access, access.getAccessClause());
		assertEquals(ImmutableList.of("Employee"), ImmutableList.copyOf(access.getRoles()));
		assertEquals(ImmutableList.of(PolicyAccess.read, PolicyAccess.modify), ImmutableList.copyOf(access.getAccesses()));

		PolicyPredicate allstate = preliminary.get(2);
		assertEquals(PolicyStateClause.allstate, allstate.getStateClause());
		// The allstate predicate lists every state of the policy in the order they appear.
		assertEquals(ImmutableList.of("Preliminary", "Release"), ImmutableList.copyOf(allstate.getStates()));

		// The filter value keeps its inner spaces.
		PolicyPredicate filter = Iterables.find(p.getPredicatesByState("Release"), pr -> pr.getAccessClause() == PolicyAccessClause.filter);
		assertEquals("owner == context.user", filter.getFilter());
		assertEquals(3, Iterables.size(p.getPredicatesByStates(ImmutableList.of("Release"))));
		assertTrue(Iterables.isEmpty(policies.get(1).getAllPredicates()));

		// "fly" is not a PolicyAccess constant.
		assertThrows(Exception.class, () -> new PolicyParser(new StringReader("policy P\n    state[A].access[x] = read,fly\n")).parse());
		// "bogus" is not an access clause.
		assertThrows(Exception.class, () -> new PolicyParser(new StringReader("policy P\n    state[A].bogus = read\n")).parse());
	}

	@Test
	void securityTokensAndUserContext() {
		UserSecurityHolder holder = SecurityTokenHelper.getSecurityTokensFromUserAssignments("jdoe",
				ImmutableList.of("Employee"), ImmutableList.of("ctx::Leader.Co.Space"), ImmutableList.of("Project A"));
		// containsAll lets the holder carry more tokens. The test expects Access and
		// FilteredAccess tokens for the login, for public and for each assignment, plus an
		// AuthenticatedUser token for the login.
		assertTrue(holder.getSecurityTokens().containsAll(ImmutableList.of("AuthenticatedUser/jdoe", "Access/jdoe",
				"FilteredAccess/jdoe", "Access/public", "FilteredAccess/public", "Access/Employee", "FilteredAccess/Employee")));
		assertEquals(ImmutableList.of("Employee"), ImmutableList.copyOf(holder.getAssignments()));
		assertEquals(ImmutableList.of("Project A"), ImmutableList.copyOf(holder.getProjectSecurityTokens()));

		// Value 0 is the word after "person" and value 1 is the word after "vault".
		Triplet<String, String, String> ctx = SecurityTokenHelper.parseLoginVaultTenantFromUserContext("context vault eServiceProduction person creator");
		assertEquals("creator", ctx.getValue0());
		assertEquals("eServiceProduction", ctx.getValue1());
		// Either keyword missing makes the split throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> SecurityTokenHelper.parseLoginVaultTenantFromUserContext("context vault"));
		assertThrows(IllegalArgumentException.class, () -> SecurityTokenHelper.parseLoginVaultTenantFromUserContext("person creator"));
	}
}
