/*
 * Exposes, through static accessors, the Class objects of eleven command types, and collects those
 * same eleven classes into one immutable set for code that needs to enumerate them. Each accessor
 * only returns a class literal. getAllAvailableCommands builds its set by calling the accessors,
 * so a command type belongs to that set only if its accessor is added to that chain. Command
 * classes without an accessor here, such as CheckEventsCommand or GetAccessListCommand, are not
 * part of the set. The class is abstract and holds only static members.
 */
package com.dalvaza.enovia.api.client.command;

import com.dalvaza.enovia.api.client.command.impl.FetchObjectsCommand;
import com.dalvaza.enovia.api.client.command.impl.GetBinaryStreamCommand;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.client.command.impl.GetDeletedObjectsSinceCommand;
import com.dalvaza.enovia.api.client.command.impl.GetEventsCommand;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommand;
import com.dalvaza.enovia.api.client.command.impl.GetSecurityStatusCommand;
import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand;
import com.dalvaza.enovia.api.client.command.impl.RunJPOCommand;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * This class provides access to the classes of all the available commands.
 */
public abstract class Commands {
    public static Class<FetchObjectsCommand> fetchObjects() {
        return FetchObjectsCommand.class;
    }

    public static Class<GetBinaryStreamCommand> getBinaryStream() {
        return GetBinaryStreamCommand.class;
    }

    public static Class<GetBusinessObjectCommand> getBusinessObject() {
        return GetBusinessObjectCommand.class;
    }

    public static Class<GetDataModelCommand> getDataModel() {
        return GetDataModelCommand.class;
    }

    public static Class<GetDeletedObjectsSinceCommand> getDeletedObjectsSince() {
        return GetDeletedObjectsSinceCommand.class;
    }

    public static Class<GetEventsCommand> getEvents() {
        return GetEventsCommand.class;
    }

    public static Class<GetRelationshipCommand> getRelationship() {
        return GetRelationshipCommand.class;
    }

    public static Class<GetSecurityStatusCommand> getSecurityStatus() {
        return GetSecurityStatusCommand.class;
    }

    public static Class<ManageEventMonitorCommand> manageEventMonitor() {
        return ManageEventMonitorCommand.class;
    }

    public static Class<RunJPOCommand> runJPO() {
        return RunJPOCommand.class;
    }

    public static Class<RunMQLCommand> runMQL() {
        return RunMQLCommand.class;
    }

    /**
     * Return a set of all the available commands
     */
    public static Collection<Class<?>> getAllAvailableCommands() {
        // Calls the accessors rather than repeating the literals. ImmutableSet keeps insertion
        // order and silently drops a duplicate if two accessors return the same class. The
        // returned collection cannot be modified; an attempt throws UnsupportedOperationException.
        return ImmutableSet.<Class<?>> builder().add(fetchObjects()).add(getBinaryStream()).add(getBusinessObject())
                .add(getDataModel()).add(getDeletedObjectsSince()).add(getEvents()).add(getRelationship())
                .add(getSecurityStatus()).add(manageEventMonitor()).add(runJPO()).add(runMQL()).build();
    }
}
