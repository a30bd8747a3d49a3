/*
 * Converts a GetPolicyResponse to and from JSON. The JSON is a top-level "policies" array of
 * objects; each has an optional name and a "predicates" array whose objects hold one predicate's
 * state clause, access clause, states, roles, accesses and filter. Writing walks policies, then
 * predicates, and emits only fields that are non-null and non-empty, so missing keys are normal on
 * input. Reading rebuilds each predicate and policy as an anonymous read-only implementation over
 * immutable lists. Absent arrays become empty lists and absent scalars stay null.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetPolicyResponse;
import com.dalvaza.enovia.api.security.Policy;
import com.dalvaza.enovia.api.security.PolicyAccess;
import com.dalvaza.enovia.api.security.PolicyAccessClause;
import com.dalvaza.enovia.api.security.PolicyPredicate;
import com.dalvaza.enovia.api.security.PolicyStateClause;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple Serializer for security policies
 */
public class GetPolicyResponseSimpleSerializer extends AbstractSimpleTypeSerializer<GetPolicyResponse>{

    /**
     * Key of the top-level array. It is omitted when the response has no policies, and reading
     * then yields an empty list, so both cases read back the same.
     */
    private static final String POLICY_ARRAY = "policies";
    private static final String POLICY_NAME_ATTRIBUTE = "name";

    /**
     * Keys inside each predicate object. The clauses and accesses are written as enum constant
     * names and parsed back with valueOf, so renaming an enum constant breaks JSON written
     * earlier.
     */
    private static final String POLICY_PREDICATES_ARRAY = "predicates";
    private static final String POLICY_PREDICATE_STATE_CLAUSE_ATTRIBUTE = "stateClause";
    private static final String POLICY_PREDICATE_ACCESS_CLAUSE_ATTRIBUTE = "accessClause";
    private static final String POLICY_PREDICATE_STATES_ARRAY = "states";
    private static final String POLICY_PREDICATE_ROLES_ARRAY = "roles";
    private static final String POLICY_PREDICATE_ACCESSES_ARRAY = "accesses";
    private static final String POLICY_PREDICATE_FILTER_ATTRIBUTE = "filter";



    /**
     * Writes no key at all for a null or empty policy collection. Otherwise each policy becomes
     * one JSON object in the array, in iteration order.
     */
    @Override
    protected void serializeInternal(JsonGenerator jg, GetPolicyResponse response) throws Exception  {
        if (response.getPolicies() == null || Iterables.isEmpty(response.getPolicies())) {
            return;
        }

        // Write all policies
        jg.writeStartArray(POLICY_ARRAY);
        for (Policy policy : response.getPolicies()) {
            // The object is opened and closed here rather than in serializePolicy, which only
            // writes fields into the object the caller has already opened.
            jg.writeStartObject();
            serializePolicy(jg, policy);
            jg.writeEnd();
        }
        jg.writeEnd();
    }

    /**
     * Writes the name and the predicate array as fields of the open object. An empty name is
     * skipped just like a null one, so a policy named "" reads back with a null name.
     */
    private void serializePolicy(final JsonGenerator jg, final Policy policy) {

        // Write the policy name
        if (StringUtils.isNotEmpty(policy.getName())) {
            jg.write(POLICY_NAME_ATTRIBUTE, policy.getName());
        }

        // Write the list of predicates
        if (policy.getAllPredicates() == null || Iterables.isEmpty(policy.getAllPredicates())) {
            return;
        }

        jg.writeStartArray(POLICY_PREDICATES_ARRAY);
        for (PolicyPredicate p : policy.getAllPredicates()) {
            jg.writeStartObject();
            serializePolicyPredicate(jg, p);
            jg.writeEnd();
        }
        jg.writeEnd();
    }

    /**
     * Writes each field only when it is present. A null clause, an empty states, roles or accesses
     * collection and an empty filter all produce no key, and the reader turns these back into null
     * or an empty list. For example, a predicate with states [A], null clauses, no roles or
     * accesses and filter "" is written as {"states":["A"]}.
     */
    private void serializePolicyPredicate(final JsonGenerator jg, final PolicyPredicate p) {

        if (p.getStateClause() != null)
            jg.write(POLICY_PREDICATE_STATE_CLAUSE_ATTRIBUTE, p.getStateClause().name());

        if (p.getAccessClause() != null)
            jg.write(POLICY_PREDICATE_ACCESS_CLAUSE_ATTRIBUTE, p.getAccessClause().name());

        if (p.getStates() != null && !Iterables.isEmpty(p.getStates())) {
            emitStringArray(jg, POLICY_PREDICATE_STATES_ARRAY, p.getStates());
        }

        if (p.getRoles() != null && !Iterables.isEmpty(p.getRoles())) {
            emitStringArray(jg, POLICY_PREDICATE_ROLES_ARRAY, p.getRoles());
        }

        // Accesses are enums, so they are written inline as their constant names rather than
        // through the string-array helper.
        if (p.getAccesses() != null && !Iterables.isEmpty(p.getAccesses())) {
            jg.writeStartArray(POLICY_PREDICATE_ACCESSES_ARRAY);
            for (PolicyAccess access : p.getAccesses())
                jg.write(access.name());
            jg.writeEnd();
        }


        if (StringUtils.isNotEmpty(p.getFilter())) {
            jg.write(POLICY_PREDICATE_FILTER_ATTRIBUTE, p.getFilter());
        }

    }

    /**
     * Reads the optional "policies" array, in order, into an immutable list; a missing key gives
     * an empty list, never null. Each element must be a JSON object, since getJsonObject casts it.
     */
    @Override
    protected GetPolicyResponse deSerializeInternal(JsonObject obj) throws Exception  {

        List<Policy> l;
        if (obj.containsKey(POLICY_ARRAY)) {
            Builder<Policy> builder = ImmutableList.builder();
            JsonArray policies = obj.getJsonArray(POLICY_ARRAY);
            for (int i = 0; i < policies.size(); i++) {
                builder.add(deserializePolicy(policies.getJsonObject(i)));
            }
            l = builder.build();
        } else {
            l = Collections.emptyList();
        }

        return new GetPolicyResponse(l);
    }

    /**
     * Rebuilds one policy. A missing name stays null and a missing predicates array becomes an
     * empty list, so getAllPredicates never returns null for a deserialized policy.
     */
    private Policy deserializePolicy(final JsonObject obj) {

        String name = null;
        if (obj.containsKey(POLICY_NAME_ATTRIBUTE)) {
            name = obj.getString(POLICY_NAME_ATTRIBUTE);
        }

        Iterable<PolicyPredicate> predicates = null;
        if (obj.containsKey(POLICY_PREDICATES_ARRAY)) {
            Builder<PolicyPredicate> builder = ImmutableList.builder();
            JsonArray array = obj.getJsonArray(POLICY_PREDICATES_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                builder.add(deserializePolicyPredicate(array.getJsonObject(i)));
            }
            predicates = builder.build();
        } else {
            predicates = Collections.emptyList();
        }

        /** prepare index **/
        final HashMap<String, Iterable<PolicyPredicate>> index = Maps.<String, Iterable<PolicyPredicate>>newHashMap();
        for (PolicyPredicate predicate : predicates) {
            for (String state : predicate.getStates()) {
                MapHelper.appendIterable(index, state, predicate);
            }
        }

        // These final copies are captured by the anonymous Policy below. The index map is captured
        // as well and is shared by both lookup methods.
        final String policyName = name;
        final Iterable<PolicyPredicate> policyPredicates = predicates;
        Policy p = new Policy() {

            // Concatenates the indexed predicates for each requested state, in the order the
            // states are given; unknown states add nothing. A predicate indexed under two of the
            // requested states appears twice: P with states [A, B], queried with [A, B], yields
            // [P, P].
            public Iterable<PolicyPredicate> getPredicatesByStates(Iterable<String> states) {
                Builder<PolicyPredicate> builder = ImmutableList.builder();
                for (String state : states) {
                    if (index.containsKey(state)) {
                        builder.addAll(index.get(state));
                    }
                }
                return builder.build();
            }

            // Returns a new immutable list rather than the index entry itself, so callers cannot
            // alter the shared index. An unknown state gives an empty list, not null.
            public Iterable<PolicyPredicate> getPredicatesByState(String state) {
                if (!index.containsKey(state)) {
                    return Collections.emptyList();
                } else {
                    return ImmutableList.<PolicyPredicate>builder()
                            .addAll(index.get(state))
                            .build();
                }
            }

            @Override
            public String getName() {
                return policyName;
            }

            @Override
            public Iterable<PolicyPredicate> getAllPredicates() {
                return policyPredicates;
            }

        };


        return p;
    }

    /**
     * Rebuilds one predicate. Missing clauses and filter stay null, and missing states, roles and
     * accesses become empty immutable lists. Clause and access strings must match an enum constant
     * name exactly, or valueOf throws IllegalArgumentException and the whole response fails.
     */
    private PolicyPredicate deserializePolicyPredicate(final JsonObject obj) {

        PolicyStateClause stateClause = null;
        if (obj.containsKey(POLICY_PREDICATE_STATE_CLAUSE_ATTRIBUTE)) {
            stateClause = PolicyStateClause.valueOf(obj.getString(POLICY_PREDICATE_STATE_CLAUSE_ATTRIBUTE));
        }

        PolicyAccessClause accessClause = null;
        if (obj.containsKey(POLICY_PREDICATE_ACCESS_CLAUSE_ATTRIBUTE)) {
            accessClause = PolicyAccessClause.valueOf(obj.getString(POLICY_PREDICATE_ACCESS_CLAUSE_ATTRIBUTE));
        }

        Iterable<String> states = null;
        if (obj.containsKey(POLICY_PREDICATE_STATES_ARRAY)) {
            Builder<String> builder = ImmutableList.builder();
            JsonArray array = obj.getJsonArray(POLICY_PREDICATE_STATES_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                builder.add(array.getString(i));
            }
            states = builder.build();
        } else {
            states = Collections.emptyList();
        }

        Iterable<String> roles = null;
        if (obj.containsKey(POLICY_PREDICATE_ROLES_ARRAY)) {
            Builder<String> builder = ImmutableList.builder();
            JsonArray array = obj.getJsonArray(POLICY_PREDICATE_ROLES_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                builder.add(array.getString(i));
            }
            roles = builder.build();
        } else {
            roles = Collections.emptyList();
        }

        Iterable<PolicyAccess> accesses = null;
        if (obj.containsKey(POLICY_PREDICATE_ACCESSES_ARRAY)) {
            Builder<PolicyAccess> builder = ImmutableList.builder();
            JsonArray array = obj.getJsonArray(POLICY_PREDICATE_ACCESSES_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                builder.add(PolicyAccess.valueOf(array.getString(i)));
            }
            accesses = builder.build();
        } else {
            accesses = Collections.emptyList();
        }

        String filter = null;
        if (obj.containsKey(POLICY_PREDICATE_FILTER_ATTRIBUTE)) {
            filter = obj.getString(POLICY_PREDICATE_FILTER_ATTRIBUTE);
        }


        // Effectively final copies for the anonymous PolicyPredicate below, whose getters just
        // return these captured values.
        final PolicyStateClause stateClause2 = stateClause;
        final PolicyAccessClause accessClause2 = accessClause;
        final Iterable<String> states2 = states;
        final Iterable<String> roles2 = roles;
        final Iterable<PolicyAccess> accesses2 = accesses;
        final String filter2 = filter;

        PolicyPredicate p = new PolicyPredicate() {

            @Override
            public Iterable<String> getStates() {
                return states2;
            }

            @Override
            public PolicyStateClause getStateClause() {
                return stateClause2;
            }

            @Override
            public Iterable<String> getRoles() {
                return roles2;
            }

            @Override
            public String getFilter() {
                return filter2;
            }

            @Override
            public Iterable<PolicyAccess> getAccesses() {
                return accesses2;
            }

            @Override
            public PolicyAccessClause getAccessClause() {
                return accessClause2;
            }

        };
        return p;
    }

    /**
     * The serialization context is ignored; both context overloads delegate to the context-free
     * methods.
     */
    @Override
    protected void serializeInternal(JsonGenerator jg, GetPolicyResponse object, SerializationContext context) throws Exception {
        serializeInternal(jg, object);
    }

    @Override
    protected GetPolicyResponse deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }

    @Override
    protected Class<GetPolicyResponse> getSupportedClass() {
        return GetPolicyResponse.class;
    }

}
