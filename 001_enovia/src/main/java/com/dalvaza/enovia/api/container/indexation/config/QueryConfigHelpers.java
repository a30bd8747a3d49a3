package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.ObjectType;
import com.google.common.base.Predicate;

public final class QueryConfigHelpers {
    
    private QueryConfigHelpers() {
    }

    /**
     * Helps you in preparing a predicate for filtering {@link ObjectQuery}s according to their type.
     * @param objectType
     * @return
     */
    public static final Predicate<ObjectQuery> isOfType(final ObjectType objectType) {
        return new Predicate<ObjectQuery>() {

            @Override
            public boolean apply(ObjectQuery input) {
                // Compares by reference, so only the same ObjectType instance matches. An input
                // whose type is null matches only a null argument.
                return input.getObjectType() == objectType;
            }
            
        };
    }
}
