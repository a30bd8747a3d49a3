/*
 * Immutable instruction to create, delete or clear a named event monitor, optionally restricted by
 * sets of type and relationship names. A flag decides whether those filters apply. Both name sets
 * pass through CollectionUtils.orEmptySet at construction, and the getters return those results.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.EventMonitorManagementResult;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;

import java.util.Set;

public class ManageEventMonitorCommand implements Command<EventMonitorManagementResult> {

    /**
     * The operation to perform. The same fields are carried whatever the value, so DELETE and
     * CLEAR also hold type and relationship sets.
     */
    public enum ManageEventMonitorRequestCommand {
        CREATE, DELETE, CLEAR
    }

    private final ManageEventMonitorRequestCommand command;

    private final String eventMonitorName;

    private final Set<String> typeNames;

    private final Set<String> relationshipNames;

    /**
     * When true, the monitor is created without type and relationship filters.
     */
    private final boolean doNotUseFilters;

    public ManageEventMonitorCommand(ManageEventMonitorRequestCommand command,
                                    String eventMonitorName, Set<String> typeNames, Set<String> relationshipNames) {
        // Delegates with doNotUseFilters set to false, so this form keeps the given name filters
        // active.
        this(command, eventMonitorName, false, typeNames, relationshipNames);
    }

    /**
     * In this overload the boolean sits between the name and the sets, unlike in the four-argument
     * form.
     */
    public ManageEventMonitorCommand(ManageEventMonitorRequestCommand command,
                                    String eventMonitorName, boolean doNotUseFilters, Set<String> typeNames, Set<String> relationshipNames) {
        this.command = command;
        this.doNotUseFilters = doNotUseFilters;
        this.eventMonitorName = eventMonitorName;
        this.typeNames = CollectionUtils.orEmptySet(typeNames);
        this.relationshipNames = CollectionUtils.orEmptySet(relationshipNames);
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    public ManageEventMonitorRequestCommand getCommand() {
        return command;
    }

    public Set<String> getTypeNames() {
        return typeNames;
    }

    public Set<String> getRelationshipNames() {
        return relationshipNames;
    }

    public boolean doNotUseFilters() {
        return doNotUseFilters;
    }

    @Override
    public String getName() {
        // Contains only the monitor name, not the operation: "mon" gives "ManageEventMonitor(mon)"
        // for CREATE, DELETE and CLEAR alike.
        return "ManageEventMonitor(" + eventMonitorName + ')';
    }
}
