package com.dalvaza.enovia.api.security;

import com.dalvaza.papi.enovia.commons.ctx.HasName;

/**
 * Policy.
 */
public interface Policy extends HasName {

    /**
     * Gets the name.
     * @return The name.
     */
    @Override
    String getName();
    
    /**
     * Gets the allPredicates.
     * @return The allPredicates.
     */
    Iterable<PolicyPredicate> getAllPredicates();
            
    /**
     * Gets the predicates by state order.
     * @param orderedPredicateStateNames     The ordered predicate state names.
     * @return The predicates.
     */
    Iterable<PolicyPredicate> getPredicatesByStates(Iterable<String> orderedPredicateStateNames);
    
    /**
     * Gets the predicates by one state.
     * @param predicateState     The predicate state.
     * @return The predicates.
     */
    Iterable<PolicyPredicate> getPredicatesByState(String predicateState);
}
