/*
 * Converts monitor events to and from JSON objects and strings with the Jakarta JSON API.
 * Serializing writes each scalar field only when it is set and stores enums by constant name. When
 * the event has selected values, it adds a select array of key, value-list and type objects.
 * Deserializing reads each key back only if it holds the expected JSON kind, leaving the field
 * null otherwise, and builds an EnoviaMonitorEventImpl. The string methods wrap these two with a
 * writer or reader.
 */
package com.dalvaza.enovia.api.client.eventmonitor;

import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EventObjectWithSelect;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.EnoviaMonitorEventImpl;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

public class EventSerializer {
	
	private static final String EVENT_EVENT_TYPE_ATTRIBUTE = "eventType";
	private static final String EVENT_OBJECT_TYPE_ATTRIBUTE = "objectType";
	private static final String EVENT_TYPENAME_ATTRIBUTE = "typename";
	private static final String EVENT_TIMESTAMP_ATTRIBUTE = "timestamp";
	private static final String EVENT_ID_ATTRIBUTE = "id";
	private static final String EVENT_PHYSICALID_ATTRIBUTE = "physicalId";
	private static final String EVENT_WITH_SELECT_ARRAY = "select";
	private static final String SELECT_KEY_ATTRIBUTE = "key";
	private static final String SELECT_VALUE_ATTRIBUTE = "value";
	private static final String SELECT_TYPE_ATTRIBUTE = "type";	
	/**
	 * One factory with an empty configuration map, shared by every builder created in this class.
	 */
	private static final JsonBuilderFactory jsonFactory = jakarta.json.Json.createBuilderFactory(Maps.newHashMap());

	
	/**
	 * Renders the object from serializeEnoviaMonitorEvent as compact text, e.g. an ADD event whose
	 * only other set field is id x gives {"eventType":"ADD","id":"x"}.
	 */
	public static String serializenoviaMonitorEventToString(EnoviaMonitorEvent event) throws Exception {
		final StringWriter sw = new StringWriter();
        Json.createWriter(sw).writeObject(serializeEnoviaMonitorEvent(event));
        return sw.toString();
	}
	
	/**
	 * readObject throws if the text is not a well-formed JSON object; otherwise the object is
	 * mapped by deserializeEnoviaMonitorEvent.
	 */
	public static EnoviaMonitorEvent deserializenoviaMonitorEventFromString(String str) throws Exception {
		return deserializeEnoviaMonitorEvent(Json.createReader(new StringReader(str)).readObject());
	}
	
	public static JsonObject serializeEnoviaMonitorEvent(final EnoviaMonitorEvent monitorEvent) {
		final JsonObjectBuilder builder = jsonFactory.createObjectBuilder();
		
		if (monitorEvent.getObjectType() != null) {
			builder.add(EVENT_OBJECT_TYPE_ATTRIBUTE, monitorEvent.getObjectType().name());
		}
		// Null and empty strings are both omitted, so an empty timestamp reads back as null.
		if (!Strings.isNullOrEmpty(monitorEvent.getTimestamp())) {
			builder.add(EVENT_TIMESTAMP_ATTRIBUTE, monitorEvent.getTimestamp());
		}
		if (monitorEvent.getEventType() != null) {
			builder.add(EVENT_EVENT_TYPE_ATTRIBUTE, monitorEvent.getEventType().name());
		}
		if (!Strings.isNullOrEmpty(monitorEvent.getId())) {
			builder.add(EVENT_ID_ATTRIBUTE, monitorEvent.getId());
		}
		if (!Strings.isNullOrEmpty(monitorEvent.getPhysicalId())) {
			builder.add(EVENT_PHYSICALID_ATTRIBUTE, monitorEvent.getPhysicalId());
		}
		if (!Strings.isNullOrEmpty(monitorEvent.getTypeName())) {
			builder.add(EVENT_TYPENAME_ATTRIBUTE, monitorEvent.getTypeName());
		}
		// An event with no selected values gets no select key at all, which deserialization turns
		// back into the shared empty select object.
		if (monitorEvent.selectedValues() != null && !monitorEvent.selectedValues().isEmpty()) {
			final JsonArrayBuilder selectsBuilder = jsonFactory.createArrayBuilder();
			for (final EventObjectWithSelect.EventObjectEntry entry : monitorEvent.selectedValues()) {
				final JsonObjectBuilder selectBuilder = jsonFactory.createObjectBuilder();
				// Each entry needs a non-null key, value list and type, since JSON-P builders
				// reject null strings and type.name() needs a type.
				selectBuilder.add(SELECT_KEY_ATTRIBUTE, entry.key);
				final JsonArrayBuilder valuesBuilder = jsonFactory.createArrayBuilder();
				for (final String entry_value : entry.value) {
					valuesBuilder.add(entry_value);
				}
				selectBuilder.add(SELECT_VALUE_ATTRIBUTE, valuesBuilder.build());
				selectBuilder.add(SELECT_TYPE_ATTRIBUTE, entry.type.name());
				selectsBuilder.add(selectBuilder.build());
			}
			builder.add(EVENT_WITH_SELECT_ARRAY, selectsBuilder.build());
		}
		return builder.build();
	}	
	
	
	public static EnoviaMonitorEvent deserializeEnoviaMonitorEvent(JsonObject json) {
		final JsonValue objectTypeAVal = json.get(EVENT_OBJECT_TYPE_ATTRIBUTE);
		ObjectType objectType = null;
		// A missing or non-string value leaves objectType null; an unknown name makes valueOf
		// throw IllegalArgumentException, and the same holds for the event type and data type
		// below.
		if (objectTypeAVal instanceof JsonString) {
			final JsonString objectTypeAStr = JsonString.class.cast(objectTypeAVal);
			objectType = ObjectType.valueOf(objectTypeAStr.getString());
		}

		final JsonValue eventTypeAVal = json.get(EVENT_EVENT_TYPE_ATTRIBUTE);
		EventType eventType = null;
		if (eventTypeAVal instanceof JsonString) {
			final JsonString eventTypeAStr = JsonString.class.cast(eventTypeAVal);
			eventType = EventType.valueOf(eventTypeAStr.getString());
		}

		final JsonValue timestampAVal = json.get(EVENT_TIMESTAMP_ATTRIBUTE);
		String timestamp = null;
		if (timestampAVal instanceof JsonString) {
			final JsonString timestampAStr = JsonString.class.cast(timestampAVal);
			timestamp = timestampAStr.getString();
		}

		final JsonValue idAVal = json.get(EVENT_ID_ATTRIBUTE);
		String id = null;
		if (idAVal instanceof JsonString) {
			id = ((JsonString) idAVal).getString();
		}

		final JsonValue physicalIdAVal = json.get(EVENT_PHYSICALID_ATTRIBUTE);
		String physicalId = null;
		if (physicalIdAVal instanceof JsonString) {
			final JsonString physicalIdAStr = JsonString.class.cast(physicalIdAVal);
			physicalId = physicalIdAStr.getString();
		}

		final JsonValue typenameAVal = json.get(EVENT_TYPENAME_ATTRIBUTE);
		String typename = null;
		if (typenameAVal instanceof JsonString) {
			final JsonString typenameAStr = JsonString.class.cast(typenameAVal);
			typename = typenameAStr.getString();
		}

		final JsonValue selectAVal = json.get(EVENT_WITH_SELECT_ARRAY);
		EventObjectWithSelect selects = null;
		// A present but empty array yields a new, empty select object, not the shared EMPTY
		// constant.
		if (selectAVal instanceof JsonArray) {
			final JsonArray selectAArray = JsonArray.class.cast(selectAVal);
			final List<EventObjectWithSelect.EventObjectEntry> list = Lists.newArrayListWithExpectedSize(selectAArray.size());

			for (JsonValue value : selectAArray) {
				// Non-object entries are skipped, so the list can be shorter than the array.
				if (!(value instanceof JsonObject)) {
					continue;
				}
				final JsonObject sub = JsonObject.class.cast(value);
				final JsonValue subKeyAVal = sub.get(SELECT_KEY_ATTRIBUTE);
				String subKey = null;
				if (subKeyAVal instanceof JsonString) {
					final JsonString subKeyAStr = JsonString.class.cast(subKeyAVal);
					subKey = subKeyAStr.getString();
				}
				final JsonValue subValuesAVal = sub.get(SELECT_VALUE_ATTRIBUTE);
				List<String> subValues = null;
				// getString throws ClassCastException if any element of the value array is not a
				// string; a missing or non-array value leaves the values null.
				if (subValuesAVal instanceof JsonArray) {
					final JsonArray subValuesArray = JsonArray.class.cast(subValuesAVal);
					subValues = Lists.newArrayListWithExpectedSize(subValuesArray.size());
					for (int i = 0; i < subValuesArray.size(); i++) {
						subValues.add(subValuesArray.getString(i));
					}
				}
				final JsonValue subTypeAVal = sub.get(SELECT_TYPE_ATTRIBUTE);
				DataType subType = null;
				if (subTypeAVal instanceof JsonString) {
					final JsonString subTypeAStr = JsonString.class.cast(subTypeAVal);
					subType = DataType.valueOf(subTypeAStr.getString());
				}
				// An absent key or type stays null in the entry; nothing here rejects such
				// entries.
				list.add(new EventObjectWithSelect.EventObjectEntry(subKey, subValues, subType));
			}
			selects = new EventObjectWithSelect(list);
		} else {
			selects = EventObjectWithSelect.EMPTY_OBJECT_WITH_SELECT;
		}
		// The constructor order differs from the field order: typename comes before timestamp, and
		// the id and physical id come last.
		return new EnoviaMonitorEventImpl(eventType, objectType, typename, timestamp, selects, id, physicalId);
	}
	
	
	
}
