/*
 * Request to apply a management command to a named event monitor, optionally narrowed to sets of
 * type names and relationship names, with a flag for not using filters.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;

import java.util.Set;

public class ManageEventMonitorRequest implements Payload {

    private final ManageEventMonitorCommand.ManageEventMonitorRequestCommand command;
    private final String eventMonitorName;
    private final Set<String> typeNames;
    private final Set<String> relationshipNames;
    private final boolean doNotUseFilters;

    /**
     * Nothing is checked here, and doNotUseFilters comes third, before the two name sets, so
     * callers must keep this argument order.
     */
    public ManageEventMonitorRequest(final ManageEventMonitorCommand.ManageEventMonitorRequestCommand command,
                              final String eventMonitorName,
                              final boolean doNotUseFilters,
                              final Set<String> typeNames,
                              Set<String> relationshipNames) {
        this.command = command;
        this.eventMonitorName = eventMonitorName;
        this.doNotUseFilters = doNotUseFilters;
        // Both name sets pass through CollectionUtils.orEmptySet before being stored, so the
        // getters return that helper's result rather than the raw argument.
        this.typeNames = CollectionUtils.orEmptySet(typeNames);
        this.relationshipNames = CollectionUtils.orEmptySet(relationshipNames);
    }

    public Set<String> getTypeNames() {
        return typeNames;
    }

    public Set<String> getRelationshipNames() {
        return relationshipNames;
    }

    public ManageEventMonitorCommand.ManageEventMonitorRequestCommand getCommand() {
        return command;
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    public boolean doNotUseFilters() {
        return doNotUseFilters;
    }

    @Override
    public String getShortDescription() {
        // The summary shows only the monitor name and the command's string form, leaving out the
        // name sets and the filter flag.
        return "ManageEventMonitorRequest: {eventMonitorName: " + this.eventMonitorName + ", command: " + this.command + "}";
    }
}
