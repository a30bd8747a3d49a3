/*
 * Converts monitor events to and from JSON: enum fields travel as their constant names, string
 * fields only when non-empty, and an optional "select" array holds one object per selected entry
 * with a key, an array of string values and a data type name. Reading mirrors writing key by key,
 * treats any value of the wrong JSON kind as absent, and assembles an EnoviaMonitorEventImpl. Both
 * context overloads delegate to the plain methods.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.client.eventmonitor.EventType;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EventObjectWithSelect;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.EnoviaMonitorEventImpl;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.List;

public class EventSerializer extends AbstractSimpleTypeSerializer<EnoviaMonitorEvent> {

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

	@Override
	public void serializeInternal(final JsonGenerator jg, final EnoviaMonitorEvent input) throws Exception {

		// Null enums and null or empty strings are left out rather than written as JSON null,
		// which is why the reader treats every key as optional.
		if(input.getObjectType() != null) {
			jg.write(EVENT_OBJECT_TYPE_ATTRIBUTE, input.getObjectType().name());
		}
		if(!Strings.isNullOrEmpty(input.getTimestamp())) {
			jg.write(EVENT_TIMESTAMP_ATTRIBUTE, input.getTimestamp());
		}
		if(input.getEventType() != null) {
			jg.write(EVENT_EVENT_TYPE_ATTRIBUTE, input.getEventType().name());
		}
		if(!Strings.isNullOrEmpty(input.getId())) {
			jg.write(EVENT_ID_ATTRIBUTE, input.getId());
		}
		if(!Strings.isNullOrEmpty(input.getPhysicalId())) {
			jg.write(EVENT_PHYSICALID_ATTRIBUTE, input.getPhysicalId());
		}

		if(!Strings.isNullOrEmpty(input.getTypeName())) {
			jg.write(EVENT_TYPENAME_ATTRIBUTE, input.getTypeName());
		}

		// For one entry with key "k" and values a and b the output is
		// "select":[{"key":"k","value":["a","b"],"type":<DataType constant name>}]; an empty
		// selection writes no array at all.
		if(input.selectedValues() != null && !input.selectedValues().isEmpty()) {

			jg.writeStartArray(EVENT_WITH_SELECT_ARRAY);

			for(EventObjectWithSelect.EventObjectEntry item : input.selectedValues()) {
				jg.writeStartObject();
				jg.write(SELECT_KEY_ATTRIBUTE, item.key);
				jg.writeStartArray(SELECT_VALUE_ATTRIBUTE);
				for(String value : item.value) {
					jg.write(value);
				}
				jg.writeEnd();
				// Unlike the optional top-level fields, each entry needs a non-null type here
				// because name() is called on it directly.
				jg.write(SELECT_TYPE_ATTRIBUTE, item.type.name());
				jg.writeEnd();
			}

			jg.writeEnd();
		}
	}

	@Override
	public EnoviaMonitorEvent deSerializeInternal(JsonObject json) throws Exception {

		ObjectType objectType = null;
		JsonValue value = json.get(EVENT_OBJECT_TYPE_ATTRIBUTE);
		// valueOf still throws IllegalArgumentException when the string is not an ObjectType
		// constant name; only missing or non-string values fall back to null.
		if(value instanceof JsonString) {
			objectType = ObjectType.valueOf(JsonString.class.cast(value).getString());
		}

		EventType eventType = null;
		value = json.get(EVENT_EVENT_TYPE_ATTRIBUTE);
		if(value instanceof JsonString) {
			eventType = EventType.valueOf(JsonString.class.cast(value).getString());
		}

		String timestamp = null;
		value = json.get(EVENT_TIMESTAMP_ATTRIBUTE);
		if(value instanceof JsonString) {
			timestamp = JsonString.class.cast(value).getString();
		}

		String id = null;
		value = json.get(EVENT_ID_ATTRIBUTE);
		if(value instanceof JsonString) {
			id = JsonString.class.cast(value).getString();
		}

		String physicalId = null;
		value = json.get(EVENT_PHYSICALID_ATTRIBUTE);
		if(value instanceof JsonString) {
			physicalId = JsonString.class.cast(value).getString();
		}

		String typeName = null;
		value = json.get(EVENT_TYPENAME_ATTRIBUTE);
		if(value instanceof JsonString) {
			typeName = JsonString.class.cast(value).getString();
		}
		EventObjectWithSelect selectValues = null;
		value = json.get(EVENT_WITH_SELECT_ARRAY);
		if(value instanceof JsonArray) {
			JsonArray jSelectArray = JsonArray.class.cast(value);
			// The presize uses the full array length, although non-object elements are skipped
			// below and can leave fewer entries.
			List<EventObjectWithSelect.EventObjectEntry> allSelectEntries = Lists.newArrayListWithExpectedSize(jSelectArray.size());
			for(JsonValue jsonValue : jSelectArray) {
				if(!(jsonValue instanceof JsonObject)) {
					continue;
				}
				JsonObject selectedItem = JsonObject.class.cast(jsonValue);
				String key = null;
				// Reusing the shared value variable for entry fields is harmless because the
				// select array was already captured in jSelectArray.
				value = selectedItem.get(SELECT_KEY_ATTRIBUTE);
				if(value instanceof JsonString) {
					key = JsonString.class.cast(value).getString();
				}
				List<String> values = null;
				value = selectedItem.get(SELECT_VALUE_ATTRIBUTE);
				if(value instanceof JsonArray) {
					JsonArray jValueArray = JsonArray.class.cast(value);
					values = Lists.newArrayListWithExpectedSize(jValueArray.size());
					for(int i=0; i<jValueArray.size();++i) {
						// getString(i) throws ClassCastException on a non-string element, so a
						// value array containing a number or null fails the whole event.
						values.add(jValueArray.getString(i));
					}
				}
				DataType type = null;
				value = selectedItem.get(SELECT_TYPE_ATTRIBUTE);
				if(value instanceof JsonString) {
					type = DataType.valueOf(JsonString.class.cast(value).getString());
				}
				// A missing key, value array or type stays null in the entry instead of causing
				// the entry to be dropped.
				allSelectEntries.add(new EventObjectWithSelect.EventObjectEntry(key, values, type));
			}
			selectValues = new EventObjectWithSelect(allSelectEntries);
		}
		else {
			// A missing or non-array select yields the shared empty constant, never null, so an
			// event written without selections reads back with that empty object.
			selectValues = EventObjectWithSelect.EMPTY_OBJECT_WITH_SELECT;
		}

		return new EnoviaMonitorEventImpl(eventType, objectType, typeName, timestamp, selectValues, id, physicalId);
	}

	@Override
	protected void serializeInternal(JsonGenerator object, EnoviaMonitorEvent input, SerializationContext context) throws Exception {
		this.serializeInternal(object, input);
	}

	@Override
	protected EnoviaMonitorEvent deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
		return this.deSerializeInternal(object);
	}

	@Override
	protected Class<EnoviaMonitorEvent> getSupportedClass() {
		return EnoviaMonitorEvent.class;
	}

}
