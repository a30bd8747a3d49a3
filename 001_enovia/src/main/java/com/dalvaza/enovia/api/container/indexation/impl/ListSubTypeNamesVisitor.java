package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.AbstractType;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Visits the type tree and maps each visited type name to the names of all its direct and indirect
 * subtypes, itself excluded. The parent set is kept in a field, so one instance must not run two
 * visits at once.
 */
final class ListSubTypeNamesVisitor implements Visitor {
    // Result
    private final Map<String, Set<String>> result = Maps.newHashMap();
    // Current parent set. It is used to aggregate all children when exiting a type
    private Set<String> parentSet = null;

    public ListSubTypeNamesVisitor() {}

    @Override
    public void visitInterfaceType(InterfaceType type) {
        // Not handled
    }

    /**
     * Replaces the sets in place and returns the internal map itself. Its values are no longer
     * open to changes after this call.
     */
    public Map<String, Set<String>> getResult() {
        // Use singleton-set or immutable-set for performance
        for (Map.Entry<String, Set<String>> item : result.entrySet()) {
            if (item.getValue() == null || item.getValue().isEmpty()) {
                item.setValue(Collections.<String>emptySet());
            } else if (item.getValue().size() == 1) {
                item.setValue(Collections.singleton(item.getValue().iterator().next()));
            } else {
                item.setValue(ImmutableSet.copyOf(item.getValue()));
            }
        }
        return result;
    }

    @Override
    public void visitBusinessObjectType(BusinessObjectType type) {
        privVisit(type);
    }

    @Override
    public void visitRelationshipType(RelationshipType type) {
        privVisit(type);
    }

    @Override
    public void visitPathType(PathType type) {
        privVisit(type);
    }

    /* Common rules for all object/relationship type */
    private void privVisit(AbstractType<?> type) {
        // Saved here and restored at the end, so after each subtree the field points again at the
        // caller's set.
        Set<String> previousParentSet = parentSet;
        parentSet = Sets.newHashSet();

        // Now visit all children to get subtype names
        for (Type child : type.getChildren()) {
            // Interface children are added by name, but visitInterfaceType does nothing, so their
            // own subtypes are never collected.
            parentSet.add(child.getName());
            child.accept(this);
        }
        // parentSet now contains a complete list of all direct and indirect subtypes
        if (previousParentSet != null) {
            // transmit to parent
            previousParentSet.addAll(parentSet);
        }
        // Finally, we can set the result
        result.put(type.getName(), parentSet);
        // Restore parent set after the full children visit
        parentSet = previousParentSet;
    }
}
