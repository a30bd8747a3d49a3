/*
 * Holds the identifying fields of one stored object and converts it to and from a flat JSON
 * object. The fields are object type, type id, id, physical, logical and major ids, a modification
 * value, multi-valued metas keyed by string, and string pairs of file information. toJson writes
 * only the fields that are set, and fromJson reads back whatever keys are present, so the two form
 * a pair. A round trip is not exact: empty strings come back as null, and a null or empty map or
 * pair list comes back as an empty immutable collection.
 */
package com.dalvaza.enovia.api.client.impl.eventmonitor;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;

public class EnoviaObjectHolder implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These JSON key names are shared by toJson and fromJson. Renaming one changes the text
	 * format, and JSON written with the old name would then read that field as null. Keys such as
	 * "type.id" and "file.informations" are flat names, not nested paths.
	 */
	private static final String OBJECTTYPE_JSON_ATTRIBUTE = "objectType";
	private static final String TYPE_ID_JSON_ATTRIBUTE = "type.id";
	private static final String ID_JSON_ATTRIBUTE = "id";
	private static final String PHYSICAL_ID_JSON_ATTRIBUTE = "physicalid";
	private static final String LOGICAL_ID_JSON_ATTRIBUTE = "logicalid";
	private static final String MAJOR_ID_JSON_ATTRIBUTE = "majorid";
	private static final String MODIFIED_JSON_ATTRIBUTE = "modified";
	private static final String MO_METAS_ARRAY = "mometas";
	
	private static final String KEY_ATTRIBUTE = "key";
	private static final String VALUES_ATTRIBUTE = "values";
	
	private static final String FILE_INFORMATIONS_ARRAY = "file.informations";

	/**
	 * Each file information pair is written as an object with these two keys, holding getValue0
	 * and getValue1 in that order.
	 */
	private static final String PAIR_VALUE_0_ATTRIBUTE = "value0";
	private static final String PAIR_VALUE_1_ATTRIBUTE = "value1";
	
	
	
	
	
	private final ObjectType objectType;
	private final String typeId;
	private final String id;
	private final String physicalId;
	private final String logicalId;
	private final String majorId;
	private final String modified;
	/**
	 * Stored as given, with no copy. Instances from fromJson hold Guava immutable collections,
	 * while the public constructor accepts any map, including a mutable or null one.
	 */
	private final Map<String, Iterable<String>> moMetas;
	private final Iterable<Pair<String, String>> fileInformations;
	
	public EnoviaObjectHolder(
			ObjectType objectType,
			String typeId,
			String id,
			String physicalId,
			String logicalId,
			String majorId,
			String modified,
			Map<String, Iterable<String>> moMetas,
			Iterable<Pair<String, String>> fileInformations) {
		
		this.objectType = objectType;
		this.typeId = typeId;
		this.id = id;
		this.physicalId = physicalId;
		this.logicalId = logicalId;
		this.majorId = majorId;
		this.modified = modified;
		this.moMetas = moMetas;
		this.fileInformations = fileInformations;
	}

	
	public ObjectType getObjectType() {
		return objectType;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getId() {
		return id;
	}

	public String getPhysicalId() {
		return physicalId;
	}

	public String getLogicalId() {
		return logicalId;
	}

	public String getMajorId() {
		return majorId;
	}

	public String getModified() {
		return modified;
	}

	public Map<String, Iterable<String>> getMoMetas() {
		return moMetas;
	}

	public Iterable<Pair<String, String>> getFileInformations() {
		return fileInformations;
	}
	
	/**
	 * Builds a JsonObject field by field and writes it compactly to a string. A null objectType
	 * and null or empty strings are left out rather than written as null or "", so fromJson later
	 * sees them as missing.
	 */
	public String toJson() {
		final JsonObjectBuilder builder = Json.createObjectBuilder();
		
		if(objectType != null) {
			builder.add(OBJECTTYPE_JSON_ATTRIBUTE, objectType.name());
		}
		
		if(StringUtils.isNotEmpty(typeId)) {
			builder.add(TYPE_ID_JSON_ATTRIBUTE, typeId);
		}
		
		if(StringUtils.isNotEmpty(id)) {
			builder.add(ID_JSON_ATTRIBUTE, id);
		}
		
		if(StringUtils.isNotEmpty(physicalId)) {
			builder.add(PHYSICAL_ID_JSON_ATTRIBUTE, physicalId);
		}
		
		if(StringUtils.isNotEmpty(logicalId)) {
			builder.add(LOGICAL_ID_JSON_ATTRIBUTE, logicalId);
		}

		if(StringUtils.isNotEmpty(majorId)) {
			builder.add(MAJOR_ID_JSON_ATTRIBUTE, majorId);
		}
		
		if(StringUtils.isNotEmpty(modified)) {
			builder.add(MODIFIED_JSON_ATTRIBUTE, modified);
		}
		
		// Each map entry becomes {"key": k, "values": [...]} inside the mometas array, in the
		// map's own key iteration order. An entry whose values are empty still produces an object
		// with an empty array.
		if(moMetas != null && !moMetas.isEmpty()) {
			final JsonArrayBuilder moMetasBuilder = Json.createArrayBuilder();
			for(String key : moMetas.keySet()) {
				final JsonObjectBuilder moMetaBuilder = Json.createObjectBuilder();
				moMetaBuilder.add(KEY_ATTRIBUTE, key);
				
				final JsonArrayBuilder valuesBuilder = Json.createArrayBuilder();
				// The loop iterates moMetas.get(key) directly, so every key must map to a non-null
				// Iterable, and the JSON array builder needs non-null values.
				for(String value : moMetas.get(key)) {
					valuesBuilder.add(value);
				}
				moMetaBuilder.add(VALUES_ATTRIBUTE, valuesBuilder);
				
				moMetasBuilder.add(moMetaBuilder);
			}
			builder.add(MO_METAS_ARRAY, moMetasBuilder);
		}
		
		// Iterables.isEmpty lets any Iterable be tested. An empty one leaves the key out entirely,
		// the same as null.
		if(fileInformations != null && !Iterables.isEmpty(fileInformations)) {
			final JsonArrayBuilder fileInformationsBuilder = Json.createArrayBuilder();
			for(Pair<String, String> pair : fileInformations) {
				final JsonObjectBuilder fileInformationBuilder = Json.createObjectBuilder();
				fileInformationBuilder.add(PAIR_VALUE_0_ATTRIBUTE, pair.getValue0());
				fileInformationBuilder.add(PAIR_VALUE_1_ATTRIBUTE, pair.getValue1());
				fileInformationsBuilder.add(fileInformationBuilder);
			}
			builder.add(FILE_INFORMATIONS_ARRAY, fileInformationsBuilder);
		}
		final JsonObject myDebugInfoObject = builder.build();
		
		final StringWriter writer = new StringWriter();
		
		Json.createWriter(writer).writeObject(myDebugInfoObject);
		
		return writer.toString();
	}
	
	
	/**
	 * Parses JSON made by toJson back into a holder. It throws IllegalArgumentException for null
	 * or empty input. ObjectType.valueOf also throws IllegalArgumentException for a name that is
	 * not a constant of that enum.
	 */
	public static EnoviaObjectHolder fromJson(String json) {
		if(StringUtils.isEmpty(json)) {
			throw new IllegalArgumentException("Cannot parse empty json");
		}
		final ByteArrayInputStream stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		
		// readObject requires the top-level value to be a JSON object.
		final JsonObject jsonObject = Json.createReader(stream).readObject();
		
		
		// Closing a ByteArrayInputStream has no effect. The catch is there only because close
		// declares IOException.
		try {
			stream.close();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot close byte array inputstream", e);
		}
		
		
		// Each scalar field follows the same rule: a present key gives its string and an absent
		// key gives null.
		final ObjectType objectType;
		if(jsonObject.containsKey(OBJECTTYPE_JSON_ATTRIBUTE)) {
			objectType = ObjectType.valueOf(jsonObject.getString(OBJECTTYPE_JSON_ATTRIBUTE));
		} else {
			objectType = null;
		}
		final String typeId;
		if(jsonObject.containsKey(TYPE_ID_JSON_ATTRIBUTE)) {
			typeId = jsonObject.getString(TYPE_ID_JSON_ATTRIBUTE);
		} else {
			typeId = null;
		}
		
		final String id;
		if(jsonObject.containsKey(ID_JSON_ATTRIBUTE)) {
			id = jsonObject.getString(ID_JSON_ATTRIBUTE);
		} else {
			id = null;
		}
		
		final String physicalId;
		if(jsonObject.containsKey(PHYSICAL_ID_JSON_ATTRIBUTE)) {
			physicalId = jsonObject.getString(PHYSICAL_ID_JSON_ATTRIBUTE);
		} else {
			physicalId = null;
		}

		final String logicalId;
		if(jsonObject.containsKey(LOGICAL_ID_JSON_ATTRIBUTE)) {
			logicalId = jsonObject.getString(LOGICAL_ID_JSON_ATTRIBUTE);
		} else {
			logicalId = null;
		}
		
		final String majorId;
		if(jsonObject.containsKey(MAJOR_ID_JSON_ATTRIBUTE)) {
			majorId = jsonObject.getString(MAJOR_ID_JSON_ATTRIBUTE);
		} else {
			majorId = null;
		}
		
		final String modified;
		if(jsonObject.containsKey(MODIFIED_JSON_ATTRIBUTE)) {
			modified = jsonObject.getString(MODIFIED_JSON_ATTRIBUTE);
		} else {
			modified = null;
		}
		
		final Map<String, Iterable<String>> moMetas ;
		// Entries lacking "key" are skipped. ImmutableMap.Builder.build throws if the same key
		// appears twice, which never happens with toJson output because its keys come from a Map's
		// key set.
		if(jsonObject.containsKey(MO_METAS_ARRAY)) {
			final ImmutableMap.Builder<String, Iterable<String>> builder = ImmutableMap.builder();
			final JsonArray array = jsonObject.getJsonArray(MO_METAS_ARRAY);
			for(int i = 0; i < array.size(); i++) {
				final JsonObject object = array.getJsonObject(i);
				if(object.containsKey(KEY_ATTRIBUTE)) {
					final String key = object.getString(KEY_ATTRIBUTE);
					final JsonArray valuesArray = object.getJsonArray(VALUES_ATTRIBUTE);
					final ImmutableList.Builder<String> valuesBuilder = ImmutableList.builder();
					for(int v = 0; v < valuesArray.size(); v++) {
						valuesBuilder.add(valuesArray.getString(v));
					}
					builder.put(key, valuesBuilder.build());
				}
			}
			moMetas = builder.build();
		} else {
			// An absent mometas key yields an empty immutable map, not null, so a holder built
			// with null moMetas comes back with an empty map.
			moMetas = ImmutableMap.<String, Iterable<String>>builder().build();
		}
		
		final List<Pair<String, String>> fileInformations;
		if(jsonObject.containsKey(FILE_INFORMATIONS_ARRAY)) {
			final ImmutableList.Builder<Pair<String, String>> builder = ImmutableList.builder();
			final JsonArray array = jsonObject.getJsonArray(FILE_INFORMATIONS_ARRAY);
			for(int i = 0; i < array.size(); i++) {
				final JsonObject object = array.getJsonObject(i);
				// A pair missing either key is dropped rather than failing the whole parse.
				if(object.containsKey(PAIR_VALUE_0_ATTRIBUTE) && object.containsKey(PAIR_VALUE_1_ATTRIBUTE)) {
					builder.add(Pair.of(object.getString(PAIR_VALUE_0_ATTRIBUTE), object.getString(PAIR_VALUE_1_ATTRIBUTE)));
				}
			}
			fileInformations = builder.build();
		} else {
			// Gives an empty list rather than null, matching the moMetas default.
			fileInformations = Collections.emptyList();
		}
		
		
		return new EnoviaObjectHolder(
				objectType,
				typeId,
				id,
				physicalId,
				logicalId,
				majorId,
				modified,
				moMetas,
				fileInformations);
	}
}
