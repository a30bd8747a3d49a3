/*
 * Converts ManageEventMonitorRequest objects to and from JSON. Writing omits a null command, a
 * blank monitor name and empty type or relationship collections, but always writes the
 * doNotUseFilter flag. Reading restores each omitted field to a default: null command and name,
 * empty sets and false. Name sets are rebuilt as sorted TreeSets, so the order and duplicates in
 * the JSON do not survive. The context-taking overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand;
import com.dalvaza.enovia.api.rest.common.json.ManageEventMonitorRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.collect.Sets;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ManageEventMonitorRequestSimpleSerializer extends AbstractSimpleTypeSerializer<ManageEventMonitorRequest> {

    private static final String MANAGE_EVENTMONITOR_COMMAND_ATTRIBUTE = "command";
    private static final String MANAGE_EVENTMONITOR_EVENTMONITOR_NAME_ATTRIBUTE = "eventMonitorName";
    private static final String MANAGE_EVENTMONITOR_TYPENAMES_ARRAY = "typeNames";
    private static final String MANAGE_EVENTMONITOR_RELATIONSHIPNAMES_ARRAY = "relationshipNames";
    private static final String MANAGE_EVENTMONITOR_DONOTUSEFILTER_ATTRIBUTE = "doNotUseFilter";

    @Override
    protected Class<ManageEventMonitorRequest> getSupportedClass() {
        return ManageEventMonitorRequest.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, ManageEventMonitorRequest item) throws Exception {
        if (item.getCommand()!=null){
            // The command goes out as its toString text; reading it back through valueOf works
            // only when that text equals a constant's name.
            generator.write(MANAGE_EVENTMONITOR_COMMAND_ATTRIBUTE, item.getCommand().toString());
        }

        // isNotBlank also drops whitespace-only names, which then read back as null.
        if (StringUtils.isNotBlank(item.getEventMonitorName())) {
            generator.write(MANAGE_EVENTMONITOR_EVENTMONITOR_NAME_ATTRIBUTE, item.getEventMonitorName());
        }

        // Empty and null collections are both skipped, so either one reads back as an empty set.
        if (CollectionUtils.isNotEmpty(item.getTypeNames())) {
            emitStringArray(generator, MANAGE_EVENTMONITOR_TYPENAMES_ARRAY, item.getTypeNames());
        }
        if (CollectionUtils.isNotEmpty(item.getRelationshipNames())) {
            emitStringArray(generator, MANAGE_EVENTMONITOR_RELATIONSHIPNAMES_ARRAY, item.getRelationshipNames());
        }

        generator.write(MANAGE_EVENTMONITOR_DONOTUSEFILTER_ATTRIBUTE, item.doNotUseFilters());
    }

    @Override
    protected ManageEventMonitorRequest deSerializeInternal(JsonObject object) throws Exception {

        ManageEventMonitorCommand.ManageEventMonitorRequestCommand command = null;
        if (object.containsKey(MANAGE_EVENTMONITOR_COMMAND_ATTRIBUTE)) {
            // valueOf throws IllegalArgumentException for text that names no constant, and the
            // exception propagates out of this method.
            command = ManageEventMonitorCommand.ManageEventMonitorRequestCommand
                            .valueOf(object.getString(MANAGE_EVENTMONITOR_COMMAND_ATTRIBUTE));
        }

        String eventMonitorName = null;
        if (object.containsKey(MANAGE_EVENTMONITOR_EVENTMONITOR_NAME_ATTRIBUTE)) {
            eventMonitorName = object.getString(MANAGE_EVENTMONITOR_EVENTMONITOR_NAME_ATTRIBUTE);
        }

        // Collections.emptySet is immutable, so callers get an unmodifiable set when the key is
        // absent and a modifiable TreeSet when it is present.
        Set<String> typeNames = Collections.emptySet();
        if (object.containsKey(MANAGE_EVENTMONITOR_TYPENAMES_ARRAY)) {
            // TreeSet sorts by natural String order and merges duplicates: ["b","a","b"] becomes
            // {a, b}.
            typeNames = Sets.newTreeSet(receiveStringArray(object, MANAGE_EVENTMONITOR_TYPENAMES_ARRAY));
        }

        Set<String> relationshipNames = Collections.emptySet();
        if (object.containsKey(MANAGE_EVENTMONITOR_RELATIONSHIPNAMES_ARRAY)) {
            relationshipNames = Sets.newTreeSet(receiveStringArray(object, MANAGE_EVENTMONITOR_RELATIONSHIPNAMES_ARRAY));
        }

        boolean doNotUseFilter = false;
        if (object.containsKey(MANAGE_EVENTMONITOR_DONOTUSEFILTER_ATTRIBUTE)) {
            // The two-argument getBoolean returns false for a non-boolean value instead of
            // throwing; the containsKey guard only skips the lookup for a missing key.
            doNotUseFilter = object.getBoolean(MANAGE_EVENTMONITOR_DONOTUSEFILTER_ATTRIBUTE,false);
        }

        return new ManageEventMonitorRequest(command, eventMonitorName, doNotUseFilter, typeNames, relationshipNames);
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, ManageEventMonitorRequest item, SerializationContext context) throws Exception {
        serializeInternal(generator, item);
    }

    @Override
    protected ManageEventMonitorRequest deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }
}
